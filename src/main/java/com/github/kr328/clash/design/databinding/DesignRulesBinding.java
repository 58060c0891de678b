/*
 * Declares the binding for the rules screen layout. It exposes the toolbar bar, the content frame
 * and the scroll root as final fields and holds the design whose surface supplies the insets. The
 * rebinding itself is done by DesignRulesBindingImpl, which is what inflate returns.
 */
package com.github.kr328.clash.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.RulesDesign;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;

import io.flyer.client.R;

public abstract class DesignRulesBinding extends ViewDataBinding {

    public final ActivityBarLayout activityBarLayout;

    public final FrameLayout content;

    public final ObservableScrollView scrollRoot;

    public RulesDesign mSelf;

    public DesignRulesBinding(DataBindingComponent _bindingComponent, View _root,
                              ActivityBarLayout activityBarLayout,
                              FrameLayout content,
                              ObservableScrollView scrollRoot) {
        // The 1 reserves one observable slot, slot 0, which the implementation uses to watch the
        // design's surface.
        super(_bindingComponent, _root, 1);
        this.activityBarLayout = activityBarLayout;
        this.content = content;
        this.scrollRoot = scrollRoot;
    }

    public static DesignRulesBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return new DesignRulesBindingImpl(inflater.inflate(R.layout.design_rules, root, attachToRoot));
    }

    public RulesDesign getSelf() {
        return mSelf;
    }

    /**
     * Invalidating forces a full rebind, so the new design's surface gets registered and its
     * insets are applied on the next pass.
     */
    public void setSelf(RulesDesign self) {
        mSelf = self;
        invalidateAll();
    }
}
