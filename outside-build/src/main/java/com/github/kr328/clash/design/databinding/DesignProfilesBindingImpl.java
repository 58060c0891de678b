/*
 * Binds the profiles screen layout to its design object. The constructor maps the inflated views,
 * including an embedded recycler list binding, and marks the binding for a full refresh, so the
 * first executeBindings pass applies the surface insets as padding and attaches the two click
 * callbacks. Changes reported by the observed surface set bits in mDirtyFlags, and the next
 * executeBindings clears them and re-applies only what they cover. Clicks on the add and update
 * views come back through _internalCallbackOnClick and become requests on the design's channel.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.MenuHostHelper;
import androidx.databinding.BaseObservable;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.Design;
import com.github.kr328.clash.design.ProfilesDesign;
import com.github.kr328.clash.design.ProfilesDesign$Request$Create;
import com.github.kr328.clash.design.generated.callback.OnClickListener;
import com.github.kr328.clash.design.generated.callback.OnClickListener$Listener;
import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActivityBarLayout;

import io.flyer.client.R;

import kotlin.io.CloseableKt;

public final class DesignProfilesBindingImpl
        extends DesignProfilesBinding
        implements
                OnClickListener$Listener
{
    /**
     * Include table filled in the static block; slot 5 is the embedded common_recycler_list
     * layout.
     */
    public static final MenuHostHelper sIncludes;
    /**
     * Views that get a binding slot but no bound field; update_layout takes slot 6.
     */
    public static final SparseIntArray sViewsWithIds;
    /**
     * Forwards clicks with source id 2, which executeBindings attaches to addView.
     */
    public final OnClickListener mCallback32;
    public final CoordinatorLayout mboundView0;
    /**
     * Forwards clicks with source id 1, which executeBindings attaches to updateView.
     */
    public final OnClickListener mCallback31;
    /**
     * Pending-work bits read by executeBindings: 0x1 for a surface change with field id 0, 0x8 for
     * field id 23, 0x10 for a full refresh; always read and written under the lock on this.
     */
    public long mDirtyFlags;

    public DesignProfilesBindingImpl(final View view) {
        // Seven slots, indices 0 to 6, matching the size given to the include table.
        this(view, ViewDataBinding.mapBindings(view, 7, sIncludes, sViewsWithIds));
    }

    private DesignProfilesBindingImpl(final View view, final Object[] bindings) {
        super(
                view,
                (ImageView) bindings[4],
                (ImageView) bindings[3],
                null,
                (CommonRecyclerListBindingImpl) bindings[5],
                (ActivityBarLayout) bindings[1]
        );
        // Every bit is set first; invalidateAll at the end of the constructor replaces this with
        // 0x10.
        this.mDirtyFlags = -1L;
        this.activityBarLayout.setTag(null);
        this.addView.setTag(null);
        final ViewDataBinding mainList = this.mainList;
        if (mainList != null) {
            // Links the included list to this binding so that androidx routes the list's rebind
            // requests through this binding.
            mainList.mContainingBinding = this;
        }
        this.mboundView0 = (CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        ((RelativeLayout) bindings[2]).setTag(null);
        this.updateView.setTag(null);
        this.setRootTag(view);
        // The ids 2 and 1 given here are the cases handled in _internalCallbackOnClick.
        this.mCallback32 = new OnClickListener(this, 2);
        this.mCallback31 = new OnClickListener(this, 1);
        this.invalidateAll();
    }

    @Override
    public final void _internalCallbackOnClick(final int sourceId) {
        switch (sourceId) {
            case 2: {
                final Design self = this.mSelf;
                if (self != null) {
                    self.requests.trySend_JP2dKIU(ProfilesDesign$Request$Create.INSTANCE);
                }
                break;
            }
            case 1: {
                final ProfilesDesign self2 = this.mSelf;
                if (self2 != null) {
                    self2.adapter.states.getClass();
                    // Spin the update icon while the request is sent
                    self2.binding.updateView.startAnimation(self2.rotateAnimation);
                    self2.requests.trySend_JP2dKIU(ProfilesDesign$Request$Create.INSTANCE$1);
                }
                break;
            }
        }
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        // Snapshot and clear under the lock, so a change that arrives while binding sets fresh
        // bits for the next pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }

        final Design self = this.mSelf;
        Insets insets = null;
        int top = 0;
        int start = 0;
        int end = 0;

        // 29 is 0x1D, covering bits 0x1, 0x4, 0x8 and 0x10, so a surface replacement, a field-23
        // change or a full refresh all re-read the insets.
        final long insetsDirty = dirtyFlags & 29L;

        if (insetsDirty != 0L) {
            final Surface surface = self != null ? self.surface : null;
            // Observes the current surface under local field id 0, so its later changes reach
            // onFieldChange case 0.
            this.updateRegistration(0, surface);
            insets = ((surface == null) ? null : surface.insets);

            if (insets != null) {
                end = insets.end;
                start = insets.start;
                top = insets.top;
            }
        }

        // With no surface or no insets, the values stay 0 and null: paddings drop to zero and the
        // list receives null insets.
        if (insetsDirty != 0L) {
            CloseableKt.setPaddingTop(this.activityBarLayout, top);
            this.mainList.setInsets(insets);
            CloseableKt.setPaddingStart(this.mboundView0, start);
            CloseableKt.setPaddingEnd(this.mboundView0, end);
        }

        // Bit 0x10 is set only by invalidateAll, so the listeners are attached only on full
        // refreshes.
        if ((dirtyFlags & 0x10L) != 0L) {
            this.addView.setOnClickListener(this.mCallback32);
            this.updateView.setOnClickListener(this.mCallback31);
        }

        // Runs the embedded list's pending bindings after this binding's own updates.
        this.mainList.executeBindingsInternal();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
        }
        if (this.mainList.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs; 0x10 alone is enough because both the insets mask and the
            // listener test include it.
            this.mDirtyFlags = 0x10L;
        }
        this.mainList.invalidateAll();
        this.requestRebind();
    }

    /**
     * Field id 0 sets 0x1 and field id 23 sets 0x8; any other field returns false and triggers no
     * rebind.
     */
    public final boolean onChangeSelfSurface(final int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 0x1L;
                return true;
            }
        }
        if (fieldId == 23) {
            synchronized (this) {
                this.mDirtyFlags |= 0x8L;
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean onFieldChange(final int localFieldId, final int fieldId, final BaseObservable baseObservable) {
        // Local id 0 is the surface registered in executeBindings.
        switch (localFieldId) {
            case 1:
                if (fieldId == 0) {
                    synchronized (this) {
                        this.mDirtyFlags |= 0x2L;
                    }
                    return true;
                }
                return false;
            case 0:
                return this.onChangeSelfSurface(fieldId);
            default:
                return false;
        }
    }

    static {
        sIncludes = new MenuHostHelper(7);
        (sViewsWithIds = new SparseIntArray()).put(R.id.update_layout, 6);
        DesignProfilesBindingImpl.sIncludes.setIncludes(
                new String[] { "common_recycler_list" },
                new int[] { 5 },
                new int[] { R.layout.common_recycler_list }
        );
    }
}
