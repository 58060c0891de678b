/*
 * Keeps references to the views of the override settings layout and the OverrideSettingsDesign
 * shown in them. inflate turns the layout resource into a DesignSettingsOverideBindingImpl, which
 * holds all binding logic. setSelf swaps the design and invalidates everything, so insets padding
 * and the clear button pick up the new design on the next pass.
 */
package com.github.kr328.clash.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.OverrideSettingsDesign;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;

import io.flyer.client.R;

public abstract class DesignSettingsOverideBinding extends ViewDataBinding {
    public OverrideSettingsDesign mSelf;
    public final ActivityBarLayout activityBarLayout;
    public final ImageView clearView;
    public final FrameLayout content;
    public final ObservableScrollView scrollRoot;


    public DesignSettingsOverideBinding(View view, FrameLayout frameLayout, ImageView imageView, DataBindingComponent dataBindingComponent, ActivityBarLayout activityBarLayout, ObservableScrollView observableScrollView) {
        // One observed-field slot is reserved; slot 0 is later bound to the design's surface.
        super(dataBindingComponent, view, 1);
        this.activityBarLayout = activityBarLayout;
        this.clearView = imageView;
        this.content = frameLayout;
        this.scrollRoot = observableScrollView;
    }

    public static DesignSettingsOverideBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // attachToRoot is passed straight to the inflater, so root may be null when it is false.
        return new DesignSettingsOverideBindingImpl(inflater.inflate(R.layout.design_settings_overide, root, attachToRoot));
    }

    public OverrideSettingsDesign getSelf() {
        return mSelf;
    }

    public void setSelf(OverrideSettingsDesign self) {
        // Assigning mSelf without this call would leave the views bound to the old design until
        // some other change triggers a pass.
        mSelf = self;
        invalidateAll();
    }
}
