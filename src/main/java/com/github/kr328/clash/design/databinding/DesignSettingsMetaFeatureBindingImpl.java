/*
 * Binds a MetaFeatureSettingsDesign to its layout: views are padded by the design surface's
 * insets, and taps on the clear icon become a ResetOverride request. onFieldChange and
 * invalidateAll set bits in mDirtyFlags under the object lock, and executeBindings takes and
 * clears them and applies only what they mark. Bit 1 means any surface change, bit 4 an insets
 * change and bit 8 a full rebind.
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
import com.github.kr328.clash.design.MetaFeatureSettingsDesign;
import com.github.kr328.clash.design.generated.callback.OnClickListener;
import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;

import io.flyer.client.R;

import androidx.databinding.adapters.ViewBindingAdapter;

public final class DesignSettingsMetaFeatureBindingImpl extends DesignSettingsMetaFeatureBinding implements OnClickListener.Listener {
    /**
     * Finds scroll_root by its id and puts it in slot 5 of the bindings array.
     */
    public static final SparseIntArray sViewsWithIds;
    /**
     * All bits start set, but the constructor's invalidateAll overwrites them with 8.
     */
    public long mDirtyFlags = -1;
    public final CoordinatorLayout mboundView0;
    /**
     * Callback id 1; it reads mSelf on each tap, so setSelf needs no new listener.
     */
    public final OnClickListener mCallback14;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.scroll_root, 5);
    }

    public DesignSettingsMetaFeatureBindingImpl(View view) {
        // Collects six views: tagged ones go in slots 0 to 4 and scroll_root in slot 5.
        this(view, ViewDataBinding.mapBindings(null, view, 6, null, sViewsWithIds));
    }

    private DesignSettingsMetaFeatureBindingImpl(View view, Object[] bindings) {
        super(view, (FrameLayout) bindings[1], (ImageView) bindings[4], null, (ActivityBarLayout) bindings[2], (ObservableScrollView) bindings[5]);
        this.activityBarLayout.setTag(null);
        this.clearView.setTag(null);
        this.content.setTag(null);
        this.mboundView0 = (CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        ((RelativeLayout) bindings[3]).setTag(null);
        setRootTag(view);
        this.mCallback14 = new OnClickListener(this, 1);
        invalidateAll();
    }

    /**
     * sourceId is ignored because there is only one callback; if no design is set, the tap does
     * nothing.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId) {
        Design design = this.mSelf;
        if (design != null) {
            design.request(MetaFeatureSettingsDesign.Request.ResetOverride);
        }
    }

    @Override
    public final void executeBindings() {
        float contentTop;
        int bottom;
        int top;
        int start;
        long dirtyFlags;
        // Reading and zeroing the flags in one locked step means a change during this pass sets
        // fresh bits for another pass.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        Design design = this.mSelf;
        // Mask 15 includes bit 8, so invalidateAll recomputes the padding as well as the listener.
        long surfaceDirtyFlags = 15 & dirtyFlags;
        int end = 0;
        if (surfaceDirtyFlags != 0) {
            Surface surface = design != null ? design.surface : null;
            // Moves slot 0's observer onto the current surface, replacing any earlier one, so
            // later surface changes reach onFieldChange.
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
            // getDimension returns pixels. For example, a 112 px toolbar plus a 48 px top inset
            // pads the content by 160.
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
            // Attached only on bit 8, which means the first pass or a setSelf.
            this.clearView.setOnClickListener(this.mCallback14);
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
            // Assigns rather than ORs, since bit 8 already forces every part of the next pass.
            this.mDirtyFlags = 8L;
        }
        requestRebind();
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object observable, int fieldId) {
        if (localFieldId != 0) {
            return false;
        }
        // Bit 1 covers a notice that all of the surface's properties changed.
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
        // Rejects every variable id; the design reaches this binding only through mSelf.
        return false;
    }
}
