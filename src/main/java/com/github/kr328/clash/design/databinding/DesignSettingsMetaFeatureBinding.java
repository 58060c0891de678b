/*
 * Holds the views of the meta feature settings layout together with the MetaFeatureSettingsDesign
 * they show. inflate builds the layout and returns a DesignSettingsMetaFeatureBindingImpl, which
 * does the binding work. setSelf attaches a design and queues a full rebind, so padding and the
 * clear icon only react once a design is set.
 */
package com.github.kr328.clash.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.MetaFeatureSettingsDesign;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;

import io.flyer.client.R;

public abstract class DesignSettingsMetaFeatureBinding extends ViewDataBinding {
    public MetaFeatureSettingsDesign mSelf;
    public final ActivityBarLayout activityBarLayout;
    public final ImageView clearView;
    public final FrameLayout content;
    public final ObservableScrollView scrollRoot;


    public DesignSettingsMetaFeatureBinding(View view, FrameLayout frameLayout, ImageView imageView, DataBindingComponent dataBindingComponent, ActivityBarLayout activityBarLayout, ObservableScrollView observableScrollView) {
        // The 1 reserves one observed-field slot in ViewDataBinding; the subclass watches the
        // design's surface in slot 0.
        super(dataBindingComponent, view, 1);
        this.activityBarLayout = activityBarLayout;
        this.clearView = imageView;
        this.content = frameLayout;
        this.scrollRoot = observableScrollView;
    }

    public static DesignSettingsMetaFeatureBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // The returned object is always the Impl subclass, built over the inflated root view.
        return new DesignSettingsMetaFeatureBindingImpl(inflater.inflate(R.layout.design_settings_meta_feature, root, attachToRoot));
    }

    public MetaFeatureSettingsDesign getSelf() {
        return mSelf;
    }

    public void setSelf(MetaFeatureSettingsDesign self) {
        // Use this rather than assigning mSelf directly, because invalidateAll is what queues the
        // rebind that reads the new design's surface.
        mSelf = self;
        invalidateAll();
    }
}
