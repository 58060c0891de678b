/*
 * Binds the editable map text-field dialog, whose key and value views are both TextInputEditText,
 * and has no observable data. Binding therefore reduces to one dirty flag: invalidateAll sets it
 * to 1 and requests a rebind, and executeBindings clears it under the object lock.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.BaseObservable;
import androidx.databinding.DataBindingComponent;

import com.google.android.material.textfield.TextInputEditText;

import io.flyer.client.R;

public final class DialogEditableMapTextFieldBindingImpl extends DialogEditableMapTextFieldBinding {
    public static final SparseIntArray sViewsWithIds;
    public long mDirtyFlags;

    /**
     * Takes both edit fields ready-made rather than looking them up. It does not call
     * invalidateAll, so mDirtyFlags starts at 0 and hasPendingBindings reports false until
     * something invalidates.
     */
    public DialogEditableMapTextFieldBindingImpl(DataBindingComponent dataBindingComponent, View view, TextInputEditText textInputEditText, TextInputEditText textInputEditText2) {
        super(dataBindingComponent, view, textInputEditText, textInputEditText2);
    }

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.key_view, 1);
        sViewsWithIds.put(R.id.value_view, 2);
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

    /**
     * Always false: no observable is registered, so a field change never schedules a rebind.
     */
    @Override // androidx.databinding.ViewDataBinding
    public final boolean onFieldChange(int localFieldId, int fieldId, BaseObservable baseObservable) {
        return false;
    }
}
