/*
 * Binds a UsageDesign to its layout: views are padded from the design surface's insets, and a tap
 * on the refresh icon invokes onRefresh. onFieldChange and invalidateAll record work as bits in
 * mDirtyFlags under the object lock. executeBindings takes and clears those bits and applies only
 * the marked parts, with padding on bits 1, 2, 4 or 8 and listener wiring on bit 8.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.BR;
import com.github.kr328.clash.design.Design;
import com.github.kr328.clash.design.UsageDesign;
import com.github.kr328.clash.design.generated.callback.OnClickListener;
import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;

import io.flyer.client.R;

import androidx.databinding.adapters.ViewBindingAdapter;

public final class DesignSettingsUsageBindingImpl extends DesignSettingsUsageBinding implements OnClickListener.Listener {
    /**
     * Only scroll_root is found by id, and it goes in slot 5 of the bindings array.
     */
    public static final SparseIntArray sViewsWithIds;
    /**
     * The constructor's invalidateAll replaces this with 8 before any pass.
     */
    public long mDirtyFlags = -1;
    public final CoordinatorLayout mboundView0;
    /**
     * Created once with id 1; each tap reads the current mSelf.
     */
    public final OnClickListener mCallback25;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.scroll_root, 5);
    }

    public DesignSettingsUsageBindingImpl(View view) {
        // Fills a six-element array: tagged views in slots 0 to 4 and scroll_root in slot 5.
        this(view, ViewDataBinding.mapBindings(null, view, 6, null, sViewsWithIds));
    }

    private DesignSettingsUsageBindingImpl(View view, Object[] bindings) {
        super(view, (FrameLayout) bindings[1], (ImageView) bindings[4], null, (ActivityBarLayout) bindings[2], (ObservableScrollView) bindings[5]);
        this.activityBarLayout.setTag(null);
        this.content.setTag(null);
        this.mboundView0 = (CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        ((RelativeLayout) bindings[3]).setTag(null);
        // The refresh icon's binding tag is cleared like the others once it is captured.
        this.refreshView.setTag(null);
        setRootTag(view);
        this.mCallback25 = new OnClickListener(this, 1);
        invalidateAll();
    }

    /**
     * With no design set the tap does nothing; sourceId is not examined because there is one
     * callback.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId) {
        UsageDesign usageDesign = this.mSelf;
        if (usageDesign != null) {
            usageDesign.onRefresh.invoke();
        }
    }

    @Override
    public final void executeBindings() {
        float contentTop;
        int bottom;
        int top;
        int start;
        long dirtyFlags;
        // Snapshot and reset under one lock, so bits set during the pass start a new pass.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        Design design = this.mSelf;
        // Because bit 8 is inside mask 15, every full rebind also recomputes the padding.
        long surfaceDirtyFlags = 15 & dirtyFlags;
        int end = 0;
        if (surfaceDirtyFlags != 0) {
            Surface surface = design != null ? design.surface : null;
            // Re-targets observer slot 0 to the current surface, replacing the old registration.
            updateRegistration(0, surface);
            Insets insets = surface != null ? surface.getInsets() : null;
            if (insets != null) {
                end = insets.end;
                bottom = insets.bottom;
                start = insets.start;
                top = insets.top;
            } else {
                // With no design, surface or insets, all padding becomes zero.
                bottom = 0;
                top = 0;
                start = 0;
            }
            // Toolbar height in pixels plus the top inset; for example, 112 + 48 gives 160 px of
            // top padding.
            contentTop = this.content.getResources().getDimension(R.dimen.toolbar_height) + top;
        } else {
            contentTop = 0.0f;
            bottom = 0;
            top = 0;
            start = 0;
        }
        if (surfaceDirtyFlags != 0) {
            ViewBindingAdapter.setPaddingTop(this.activityBarLayout, top);
            ViewBindingAdapter.setPaddingTop(this.content, contentTop);
            ViewBindingAdapter.setPaddingBottom(this.content, bottom);
            ViewBindingAdapter.setPaddingStart(this.mboundView0, start);
            ViewBindingAdapter.setPaddingEnd(this.mboundView0, end);
        }
        if ((dirtyFlags & 8) != 0) {
            // The listener is attached only on bit 8, when the binding is first built or the
            // design is replaced.
            this.refreshView.setOnClickListener(this.mCallback25);
        }
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // Assigning 8 drops other pending bits harmlessly, since bit 8 covers all of them.
            this.mDirtyFlags = 8L;
        }
        requestRebind();
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object observable, int fieldId) {
        if (localFieldId != 0) {
            return false;
        }
        // Bit 1 marks a notice that all surface properties changed, and bit 4 marks an insets
        // change.
        if (fieldId == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
            return true;
        } else if (fieldId != BR.insets) {
            return false;
        } else {
            synchronized (this) {
                this.mDirtyFlags |= 4;
            }
            return true;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }
}
