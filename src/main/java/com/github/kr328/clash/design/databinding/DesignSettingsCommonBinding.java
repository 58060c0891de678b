/*
 * Base of the generic settings frame's binding. It holds the app bar, the content area that
 * callers fill with rows, the scroll view, and the Surface it was given. inflate hands the
 * inflated design_settings_common layout to the concrete subclass, which alone implements
 * setSurface.
 */
package com.github.kr328.clash.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;

import io.flyer.client.R;

public abstract class DesignSettingsCommonBinding extends ViewDataBinding {
    public final ActivityBarLayout activityBarLayout;
    public final FrameLayout content;
    public final ObservableScrollView scrollRoot;
    public Surface mSurface;

    protected DesignSettingsCommonBinding(DataBindingComponent component, View root, ActivityBarLayout activityBarLayout,
                                          FrameLayout content, ObservableScrollView scrollRoot) {
        // The last argument counts the observable fields the binding watches: one here, against
        // none for the preference rows.
        super(component, root, 1);
        this.activityBarLayout = activityBarLayout;
        this.content = content;
        this.scrollRoot = scrollRoot;
    }

    public static DesignSettingsCommonBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return new DesignSettingsCommonBindingImpl(inflater.inflate(R.layout.design_settings_common, root, attachToRoot));
    }

    /**
     * Declared abstract, so storing the surface and any rebinding come from the concrete subclass.
     */
    public abstract void setSurface(Surface surface);
}
