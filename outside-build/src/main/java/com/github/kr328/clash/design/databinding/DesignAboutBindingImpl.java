/*
 * Binding for the about screen: a LinearLayout root with one TextView. The constructor resolves
 * both views from the root, tags them, and calls invalidateAll so that the first executeBindings
 * runs. Each run clears the dirty bits and, if any of the two low bits were set, writes null text
 * into the TextView. No variables are accepted.
 */
package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

public final class DesignAboutBindingImpl extends ViewDataBinding  {

    /**
     * Starts as all bits set and is then set to 2 by the constructor's invalidateAll call, so a
     * rebind is pending from construction.
     */
    public long mDirtyFlags = -1L;
    
    public final TextView mboundView1;
    public DesignAboutBindingImpl(@NonNull View root) {
        
            super(null, root, 0);
        // Scans the root into a two-slot array: slot 0 is the LinearLayout root and slot 1 is the
        // TextView.
        final Object[] bindings = ViewDataBinding.mapBindings(null, root, 2, null, null);
        ((LinearLayout) bindings[0]).setTag(null);
        this.mboundView1 = (TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.setRootTag(root);
        invalidateAll();
    }
    
    @Override
    public final void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 falls inside the 0x3 mask tested in executeBindings, so invalidating
                // always leads to the text being rewritten.
                mDirtyFlags = 2;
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
    protected final boolean onFieldChange(int localFieldId, @Nullable Object field, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Returns false for every id, so callers learn that no variable of this layout can be set.
        return false;
    }
    
    
    @Override
    public final void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        // Flags are copied and cleared under the lock first, so a request made during this method
        // sets fresh bits and schedules another pass.
        if ((dirtyFlags & 0x3L) != 0) {
            // The text is always set to null here, so the TextView ends up empty after each bind.
            TextViewBindingAdapter.setText(this.mboundView1, null);
        }
    }
}
