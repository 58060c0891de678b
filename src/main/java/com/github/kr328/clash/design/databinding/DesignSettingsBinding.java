/*
 * Base of the settings screen's data binding. It holds the app bar and scroll view from the
 * layout, plus the design it reads as self. inflate builds the concrete subclass from the inflated
 * design_settings layout. setSelf stores the design, then asks for every bound expression to be
 * evaluated again.
 */
package com.github.kr328.clash.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.SettingsDesign;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;

import io.flyer.client.R;

public abstract class DesignSettingsBinding extends ViewDataBinding {
    public final ActivityBarLayout activityBarLayout;
    public final ObservableScrollView scrollRoot;
    public SettingsDesign mSelf;

    protected DesignSettingsBinding(DataBindingComponent component, View root,
                                    ActivityBarLayout activityBarLayout, ObservableScrollView scrollRoot) {
        // ViewDataBinding's last argument counts the observable fields this binding watches: one
        // here.
        super(component, root, 1);
        this.activityBarLayout = activityBarLayout;
        this.scrollRoot = scrollRoot;
    }

    public static DesignSettingsBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return new DesignSettingsBindingImpl(inflater.inflate(R.layout.design_settings, root, attachToRoot));
    }

    public SettingsDesign getSelf() {
        return mSelf;
    }

    public void setSelf(SettingsDesign self) {
        mSelf = self;
        invalidateAll();
    }
}
