/*
 * Connects an OverrideSettingsDesign to its layout by padding views with the surface's window
 * insets and sending ResetOverride when the clear icon is tapped. Work is driven by mDirtyFlags:
 * onFieldChange marks surface changes (bit 1) or insets changes (bit 4), and invalidateAll sets
 * bit 8. executeBindings snapshots and clears the flags, recomputes padding when any of bits 1, 2,
 * 4 or 8 is set, and wires the click listener only on bit 8.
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
import com.github.kr328.clash.design.OverrideSettingsDesign;
import com.github.kr328.clash.design.generated.callback.OnClickListener;
import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;

import io.flyer.client.R;

import androidx.databinding.adapters.ViewBindingAdapter;

public final class DesignSettingsOverideBindingImpl extends DesignSettingsOverideBinding implements OnClickListener.Listener {
    /**
     * Only scroll_root is located by id, and it goes in slot 5; the other bound views are found
     * through their binding tags.
     */
    public static final SparseIntArray sViewsWithIds;
    /**
     * Overwritten with 8 by invalidateAll in the constructor, before any pass runs.
     */
    public long mDirtyFlags = -1;
    public final CoordinatorLayout mboundView0;
    /**
     * Created once with id 1; since it looks up mSelf at tap time, a replaced design is used
     * automatically.
     */
    public final OnClickListener mCallback20;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.scroll_root, 5);
    }

    public DesignSettingsOverideBindingImpl(View view) {
        // The 6 is the size of the bindings array filled from the view tree.
        this(view, ViewDataBinding.mapBindings(null, view, 6, null, sViewsWithIds));
    }

    private DesignSettingsOverideBindingImpl(View view, Object[] bindings) {
        super(view, (FrameLayout) bindings[1], (ImageView) bindings[4], null, (ActivityBarLayout) bindings[2], (ObservableScrollView) bindings[5]);
        this.activityBarLayout.setTag(null);
        this.clearView.setTag(null);
        this.content.setTag(null);
        this.mboundView0 = (CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        ((RelativeLayout) bindings[3]).setTag(null);
        // Lets the base class find this binding from the root view.
        setRootTag(view);
        this.mCallback20 = new OnClickListener(this, 1);
        invalidateAll();
    }

    /**
     * With no design attached the tap is dropped; sourceId is always 1 here, so it is not checked.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId) {
        Design design = this.mSelf;
        if (design != null) {
            design.request(OverrideSettingsDesign.Request.ResetOverride);
        }
    }

    @Override
    public final void executeBindings() {
        Surface surface;
        float contentTop;
        int bottom;
        int top;
        int start;
        long dirtyFlags;
        // Both steps sit under the same lock that the flag setters use, so no bit set concurrently
        // is lost.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        Design design = this.mSelf;
        // Any of the bits 1, 2, 4 or 8 triggers the surface branch.
        long surfaceDirtyFlags = 15 & dirtyFlags;
        int end = 0;
        if (surfaceDirtyFlags != 0) {
            if (design != null) {
                surface = design.surface;
            } else {
                surface = null;
            }
            // Registers the current surface, or null, in observer slot 0, replacing the previous
            // one.
            updateRegistration(0, surface);
            Insets insets = null;
            if (surface != null) {
                insets = surface.getInsets();
            }
            if (insets != null) {
                end = insets.end;
                bottom = insets.bottom;
                start = insets.start;
                top = insets.top;
            } else {
                // A null design, surface or insets yields zero padding; end was already set to 0.
                bottom = 0;
                top = 0;
                start = 0;
            }
            // The toolbar height in pixels plus the top inset, for example 112 + 24 = 136 px,
            // keeps content below the bar and the status area.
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
            // Start and end insets pad the root, so both the bar and the content shift together.
            ViewBindingAdapter.setPaddingStart(this.mboundView0, start);
            ViewBindingAdapter.setPaddingEnd(this.mboundView0, end);
        }
        if ((dirtyFlags & 8) != 0) {
            // Set only on a full rebind, because the listener never depends on changing data.
            this.clearView.setOnClickListener(this.mCallback20);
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
            // Setting exactly 8 is enough; the mask in executeBindings already treats it as a
            // surface change too.
            this.mDirtyFlags = 8L;
        }
        requestRebind();
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object observable, int fieldId) {
        if (localFieldId != 0) {
            return false;
        }
        // Returning true tells the base class to schedule a rebind.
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
        // This binding declares no variables settable by id.
        return false;
    }
}
