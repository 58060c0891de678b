/*
 * Binds the fetch status dialog, a LinearProgressIndicator paired with a TextView, with no bound
 * data. The only state is mDirtyFlags. invalidateAll sets it to 1 and requests a rebind, and
 * executeBindings resets it to 0 under the object lock.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.BaseObservable;
import androidx.databinding.DataBindingComponent;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.flyer.client.R;

public final class DialogFetchStatusBindingImpl extends DialogFetchStatusBinding {
    public static final SparseIntArray sViewsWithIds;
    public long mDirtyFlags;

    /**
     * Receives the indicator and text view already found by the caller. invalidateAll is not
     * called here, so constructing the binding requests no rebind.
     */
    public DialogFetchStatusBindingImpl(DataBindingComponent dataBindingComponent, View view, LinearProgressIndicator linearProgressIndicator, TextView textView) {
        super(dataBindingComponent, view, linearProgressIndicator, textView);
    }

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.progress_indicator, 1);
        sViewsWithIds.put(R.id.text, 2);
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
     * Always false: no observable is tracked, so field changes never mark the binding dirty.
     */
    @Override // androidx.databinding.ViewDataBinding
    public final boolean onFieldChange(int localFieldId, int fieldId, BaseObservable baseObservable) {
        return false;
    }
}
