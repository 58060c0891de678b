/*
 * Turns window insets into padding on the rules screen. executeBindings reads the surface from the
 * bound design, registers for its changes, and pads the toolbar, the content frame and the root.
 * Pending work is kept as bits in mDirtyFlags under the object lock. onFieldChange and
 * invalidateAll set those bits, and executeBindings takes and clears them in one step before it
 * touches any views.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.BR;
import com.github.kr328.clash.design.Design;
import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;

import io.flyer.client.R;

import androidx.databinding.adapters.ViewBindingAdapter;

public final class DesignRulesBindingImpl extends DesignRulesBinding {

    /**
     * Maps the scroll_root id to slot 3 of the bindings array, so mapBindings can place that view
     * by its id.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public long mDirtyFlags = -1L;
    public final CoordinatorLayout mboundView0;
    static {
        sViewsWithIds.put(R.id.scroll_root, 3);
    }

    public DesignRulesBindingImpl(View view) {
        // mapBindings fills a 4-slot array from the inflated tree: slot 0 is the CoordinatorLayout
        // root, 1 the content frame, 2 the toolbar bar and 3 the scroll root, matching the casts
        // below.
        this(view, ViewDataBinding.mapBindings(null, view, 4, null, sViewsWithIds));
    }

    private DesignRulesBindingImpl(View view, Object[] bindings) {
        super(null, view, (ActivityBarLayout) bindings[2], (FrameLayout) bindings[1], (ObservableScrollView) bindings[3]);
        activityBarLayout.setTag(null);
        content.setTag(null);
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) bindings[0];
        mboundView0 = coordinatorLayout;
        coordinatorLayout.setTag(null);
        setRootTag(view);
        // Starts with the full-rebind bit set, so the first pass applies padding even before any
        // design is bound.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags == 0) {
                return false;
            }
            return true;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        if (localFieldId != 0) {
            return false;
        }
        // Slot 0 holds the surface. A change to the whole object sets bit 1 and an insets change
        // sets bit 4, while any other property returns false and schedules nothing.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 1;
            }
            return true;
        } else if (fieldId != BR.insets) {
            return false;
        } else {
            synchronized (this) {
                mDirtyFlags |= 4;
            }
            return true;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, so bit 8 replaces earlier bits; it still falls inside the
            // 0xf mask tested in executeBindings.
            mDirtyFlags = 8;
        }
        requestRebind();
    }

    @Override
    public void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Design design = mSelf;
        float contentTop = 0.0f;
        int top = 0;
        int start = 0;
        int end = 0;
        int bottom = 0;
        // Any of bits 1, 4 or 8 triggers the padding pass. With a null design or null insets,
        // every padding is 0 and contentTop is just the toolbar height.
        boolean surfaceDirty = (dirtyFlags & 0xf) != 0;
        if (surfaceDirty) {
            Surface surface = design != null ? design.surface : null;
            // Moves the slot 0 observer to the current surface, or drops it when that surface is
            // null, so later insets changes reach onFieldChange.
            updateRegistration(0, surface);
            Insets insets = surface != null ? surface.getInsets() : null;
            if (insets != null) {
                end = insets.end;
                bottom = insets.bottom;
                start = insets.start;
                top = insets.top;
            }
            // Content starts below the toolbar, which is itself shifted down by the top inset
            contentTop = content.getResources().getDimension(R.dimen.toolbar_height) + ((float) top);
        }
        if (surfaceDirty) {
            ViewBindingAdapter.setPaddingTop(activityBarLayout, top);
            ViewBindingAdapter.setPaddingTop(content, contentTop);
            ViewBindingAdapter.setPaddingBottom(content, bottom);
            ViewBindingAdapter.setPaddingStart(mboundView0, start);
            ViewBindingAdapter.setPaddingEnd(mboundView0, end);
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }
}
