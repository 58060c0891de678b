package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.AppSettingsDesign;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;

/**
 * Views of the layout plus the bound design object mSelf. The Impl subclass drives padding from
 * the design's Surface and wires clearView.
 */
public abstract class DesignSettingsMetaFeatureBinding extends ViewDataBinding {
    public static final int clinitFlag;
    public AppSettingsDesign mSelf;
    public final ActivityBarLayout activityBarLayout;
    public final ImageView clearView;
    public final FrameLayout content;
    public final ObservableScrollView scrollRoot;

    static {
        clinitFlag = 0;
    }

    public DesignSettingsMetaFeatureBinding(View view, FrameLayout frameLayout, ImageView imageView, DataBindingComponent dataBindingComponent, ActivityBarLayout activityBarLayout, ObservableScrollView observableScrollView) {
        // The 1 is how many observable fields this binding watches. The Impl registers the Surface
        // in that single slot 0.
        super(dataBindingComponent, view, 1);
        this.activityBarLayout = activityBarLayout;
        this.clearView = imageView;
        this.content = frameLayout;
        this.scrollRoot = observableScrollView;
    }
}
