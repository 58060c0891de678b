package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.UsageDesign;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;

/**
 * Same shape as the other settings bindings, but the image is refreshView. The Impl routes its
 * click to onRefresh.
 */
public abstract class DesignSettingsUsageBinding extends ViewDataBinding {
    public static final int clinitFlag;
    /**
     * Null until set. Meanwhile clicks are ignored and all insets read as 0.
     */
    public UsageDesign mSelf;
    public final ActivityBarLayout activityBarLayout;
    public final FrameLayout content;
    public final ImageView refreshView;
    public final ObservableScrollView scrollRoot;

    static {
        clinitFlag = 0;
    }

    public DesignSettingsUsageBinding(View view, FrameLayout frameLayout, ImageView imageView, DataBindingComponent dataBindingComponent, ActivityBarLayout activityBarLayout, ObservableScrollView observableScrollView) {
        // One observable slot, which the Impl fills with the Surface.
        super(dataBindingComponent, view, 1);
        this.activityBarLayout = activityBarLayout;
        this.content = frameLayout;
        this.refreshView = imageView;
        this.scrollRoot = observableScrollView;
    }
}
