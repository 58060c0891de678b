/*
 * Binds the subscription sheet layout, which has no data variables to bind. The public constructor
 * uses the static id table to collect four LinearLayout rows into a bindings array and hands them
 * to the superclass as fields. invalidateAll and executeBindings only raise and clear a single
 * dirty flag.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;

import io.flyer.client.R;

public final class DesignSubscriptionSheetBindingImpl extends DesignSubscriptionSheetBinding {
    /**
     * Assigns the row ids to slots 1 to 4 of the array that mapBindings builds. The size 5 passed
     * below covers those slots plus slot 0.
     */
    public static final SparseIntArray sViewsWithIds;
    public long mDirtyFlags;

    public DesignSubscriptionSheetBindingImpl(View view) {
        this(view, ViewDataBinding.mapBindings(null, view, 5, null, sViewsWithIds));
    }

    private DesignSubscriptionSheetBindingImpl(View view, Object[] bindings) {
        // Slots are read out of id order, slot 4 (addQrRow) first and slot 1 (profileList) third,
        // to match the superclass parameter order. Any change to the id table must be mirrored in
        // these indexes.
        super(null, view, (LinearLayout) bindings[4], (LinearLayout) bindings[3], (LinearLayout) bindings[1], (LinearLayout) bindings[2]);
        setRootTag(view);
        // Sets the dirty flag to 1 and requests a rebind, so hasPendingBindings is true until
        // executeBindings runs.
        invalidateAll();
    }

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.profileList, 1);
        sViewsWithIds.put(R.id.updateAllRow, 2);
        sViewsWithIds.put(R.id.addUrlRow, 3);
        sViewsWithIds.put(R.id.addQrRow, 4);
    }

    @Override // androidx.databinding.ViewDataBinding
    public final void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0;
        }
    }

    @Override // androidx.databinding.ViewDataBinding
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }

    @Override // androidx.databinding.ViewDataBinding
    public final void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override // androidx.databinding.ViewDataBinding
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }
}
