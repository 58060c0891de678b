/*
 * Binds a SmartOptimizeDesign to its layout: inset padding comes from the design's surface, and a
 * tap on the clear icon runs the design's onClear callback. Surface change notices and
 * invalidateAll set bits in mDirtyFlags under the object lock. executeBindings then consumes them,
 * redoing padding for bits 1, 2, 4 or 8 and attaching the listener only for bit 8, the full-rebind
 * bit.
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
import com.github.kr328.clash.design.SmartOptimizeDesign;
import com.github.kr328.clash.design.generated.callback.OnClickListener;
import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;

import io.flyer.client.R;

import androidx.databinding.adapters.ViewBindingAdapter;

public final class DesignSettingsSmartBindingImpl extends DesignSettingsSmartBinding implements OnClickListener.Listener {
    /**
     * Id-based lookup covers only scroll_root, which lands in slot 5.
     */
    public static final SparseIntArray sViewsWithIds;
    /**
     * Replaced by 8 in the constructor's invalidateAll before the first pass.
     */
    public long mDirtyFlags = -1;
    public final CoordinatorLayout mboundView0;
    /**
     * Fixed callback with id 1; it reads mSelf when tapped rather than capturing a design.
     */
    public final OnClickListener mCallback8;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.scroll_root, 5);
    }

    public DesignSettingsSmartBindingImpl(View view) {
        // Gathers six views: slots 0 to 4 come from binding tags and slot 5 comes from the id
        // table.
        this(view, ViewDataBinding.mapBindings(null, view, 6, null, sViewsWithIds));
    }

    private DesignSettingsSmartBindingImpl(View view, Object[] bindings) {
        super(view, (FrameLayout) bindings[1], (ImageView) bindings[4], null, (ActivityBarLayout) bindings[2], (ObservableScrollView) bindings[5]);
        // Each located view's binding tag is cleared once it is captured.
        this.activityBarLayout.setTag(null);
        this.clearView.setTag(null);
        this.content.setTag(null);
        this.mboundView0 = (CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        ((RelativeLayout) bindings[3]).setTag(null);
        setRootTag(view);
        this.mCallback8 = new OnClickListener(this, 1);
        invalidateAll();
    }

    /**
     * Without a design the tap is ignored; sourceId needs no check with a single callback.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId) {
        SmartOptimizeDesign smartOptimizeDesign = this.mSelf;
        if (smartOptimizeDesign != null) {
            smartOptimizeDesign.onClear.invoke();
        }
    }

    @Override
    public final void executeBindings() {
        float contentTop;
        int bottom;
        int top;
        int start;
        long dirtyFlags;
        // Taking and clearing the flags atomically lets changes made during the pass queue another
        // one.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        Design design = this.mSelf;
        // A full invalidation (bit 8) falls inside mask 15, so padding is recomputed then as well.
        long surfaceDirtyFlags = 15 & dirtyFlags;
        int end = 0;
        if (surfaceDirtyFlags != 0) {
            Surface surface = design != null ? design.surface : null;
            // Points observer slot 0 at this surface, or at nothing when it is null, dropping any
            // previous registration.
            updateRegistration(0, surface);
            Insets insets = surface != null ? surface.getInsets() : null;
            if (insets != null) {
                end = insets.end;
                bottom = insets.bottom;
                start = insets.start;
                top = insets.top;
            } else {
                bottom = 0;
                top = 0;
                start = 0;
            }
            // For example, a 112 px toolbar with a top inset of 0 leaves content padded by 112 px;
            // a 48 px inset makes it 160.
            contentTop = this.content.getResources().getDimension(R.dimen.toolbar_height) + top;
        } else {
            contentTop = 0.0f;
            bottom = 0;
            top = 0;
            start = 0;
        }
        if (surfaceDirtyFlags != 0) {
            // The bar takes only the top inset, while the content also reserves room for the bar
            // itself.
            ViewBindingAdapter.setPaddingTop(this.activityBarLayout, top);
            ViewBindingAdapter.setPaddingTop(this.content, contentTop);
            ViewBindingAdapter.setPaddingBottom(this.content, bottom);
            ViewBindingAdapter.setPaddingStart(this.mboundView0, start);
            ViewBindingAdapter.setPaddingEnd(this.mboundView0, end);
        }
        if ((dirtyFlags & 8) != 0) {
            // Attached on bit 8 only, which means the first pass or a setSelf.
            this.clearView.setOnClickListener(this.mCallback8);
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
            // A plain assignment to 8 is enough, because the next pass then redoes everything.
            this.mDirtyFlags = 8L;
        }
        requestRebind();
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object observable, int fieldId) {
        if (localFieldId != 0) {
            return false;
        }
        // A change notice for all surface properties sets bit 1.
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
