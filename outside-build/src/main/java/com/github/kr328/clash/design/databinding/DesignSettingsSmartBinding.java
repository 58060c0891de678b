package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.SmartOptimizeDesign;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;

/**
 * Views of the layout plus the bound SmartOptimizeDesign. The Impl subclass runs its onClear from
 * clearView.
 */
public abstract class DesignSettingsSmartBinding extends ViewDataBinding {
    public static final int clinitFlag;
    /**
     * Stays null until set. Until then padding falls back to 0 and clicks are ignored.
     */
    public SmartOptimizeDesign mSelf;
    public final ActivityBarLayout activityBarLayout;
    public final ImageView clearView;
    public final FrameLayout content;
    public final ObservableScrollView scrollRoot;

    static {
        clinitFlag = 0;
    }

    public DesignSettingsSmartBinding(View view, FrameLayout frameLayout, ImageView imageView, DataBindingComponent dataBindingComponent, ActivityBarLayout activityBarLayout, ObservableScrollView observableScrollView) {
        // The final 1 reserves one observable slot, which holds the Surface.
        super(dataBindingComponent, view, 1);
        this.activityBarLayout = activityBarLayout;
        this.clearView = imageView;
        this.content = frameLayout;
        this.scrollRoot = observableScrollView;
    }
}
