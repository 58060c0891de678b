/*
 * Holds the views of the usage settings layout and the UsageDesign behind them; here the icon is a
 * refresh control, not a clear control. inflate creates the layout and returns
 * DesignSettingsUsageBindingImpl, which does the binding. setSelf replaces the design and forces a
 * full rebind.
 */
package com.github.kr328.clash.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.UsageDesign;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;

import io.flyer.client.R;

public abstract class DesignSettingsUsageBinding extends ViewDataBinding {
    public UsageDesign mSelf;
    public final ActivityBarLayout activityBarLayout;
    public final FrameLayout content;
    public final ImageView refreshView;
    public final ObservableScrollView scrollRoot;


    public DesignSettingsUsageBinding(View view, FrameLayout frameLayout, ImageView imageView, DataBindingComponent dataBindingComponent, ActivityBarLayout activityBarLayout, ObservableScrollView observableScrollView) {
        // One observed-field slot is reserved for the design surface that the subclass watches.
        super(dataBindingComponent, view, 1);
        this.activityBarLayout = activityBarLayout;
        this.content = frameLayout;
        // The constructor's ImageView argument becomes the refresh icon.
        this.refreshView = imageView;
        this.scrollRoot = observableScrollView;
    }

    public static DesignSettingsUsageBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return new DesignSettingsUsageBindingImpl(inflater.inflate(R.layout.design_settings_usage, root, attachToRoot));
    }

    public UsageDesign getSelf() {
        return mSelf;
    }

    public void setSelf(UsageDesign self) {
        // The invalidateAll here is what makes a newly set design take effect on the next pass.
        mSelf = self;
        invalidateAll();
    }
}
