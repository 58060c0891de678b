/*
 * Ties the smart optimize settings layout's views to a SmartOptimizeDesign. The static inflate
 * builds the layout and wraps it in DesignSettingsSmartBindingImpl, which holds the logic. setSelf
 * stores the design and forces a complete rebind, so the clear icon and inset padding follow the
 * newly set design.
 */
package com.github.kr328.clash.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.SmartOptimizeDesign;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;

import io.flyer.client.R;

public abstract class DesignSettingsSmartBinding extends ViewDataBinding {
    public SmartOptimizeDesign mSelf;
    public final ActivityBarLayout activityBarLayout;
    public final ImageView clearView;
    public final FrameLayout content;
    public final ObservableScrollView scrollRoot;


    public DesignSettingsSmartBinding(View view, FrameLayout frameLayout, ImageView imageView, DataBindingComponent dataBindingComponent, ActivityBarLayout activityBarLayout, ObservableScrollView observableScrollView) {
        // The final 1 tells ViewDataBinding to reserve one slot for an observed field, used for
        // the surface.
        super(dataBindingComponent, view, 1);
        this.activityBarLayout = activityBarLayout;
        this.clearView = imageView;
        this.content = frameLayout;
        this.scrollRoot = observableScrollView;
    }

    public static DesignSettingsSmartBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // The layout inflation and view lookup happen before this object is returned.
        return new DesignSettingsSmartBindingImpl(inflater.inflate(R.layout.design_settings_smart, root, attachToRoot));
    }

    public SmartOptimizeDesign getSelf() {
        return mSelf;
    }

    public void setSelf(SmartOptimizeDesign self) {
        // Queues a full pass through invalidateAll; a direct write to mSelf would not.
        mSelf = self;
        invalidateAll();
    }
}
