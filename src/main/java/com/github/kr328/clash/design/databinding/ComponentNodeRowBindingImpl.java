/*
 * Concrete binding for the node row. It holds the row container and has a table of slot indexes
 * for the row's flag, name, subtitle, delay and check mark views. No variables or fields are
 * bound, so the only state is a dirty flag. invalidateAll sets it and requests a rebind, and
 * executeBindings clears it without changing any view.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.BaseObservable;
import androidx.databinding.DataBindingComponent;

import io.flyer.client.R;

public final class ComponentNodeRowBindingImpl extends ComponentNodeRowBinding  {

    /**
     * Slot indexes 1 to 5, in the order flag, name, sub, delay and check mark.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.flagView, 1);
        sViewsWithIds.put(R.id.nameView, 2);
        sViewsWithIds.put(R.id.subView, 3);
        sViewsWithIds.put(R.id.delayView, 4);
        sViewsWithIds.put(R.id.checkMark, 5);
    }
    
    
    /**
     * Nonzero while a rebind is pending; invalidateAll is the only place in this class that sets
     * it, and it sets it to 1.
     */
    public long mDirtyFlags;
    
    public ComponentNodeRowBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root, LinearLayout nodeRow) {
        super(bindingComponent, root, nodeRow);
    }
    
    @Override
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 1;
        }
        requestRebind();
    }
    
    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    protected final boolean onFieldChange(int localFieldId, Object field, int fieldId) {
        // Always false, so no field change ever schedules a rebind of this row.
        return false;
    }
    
    
    @Override
    public final void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0L;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }
}
