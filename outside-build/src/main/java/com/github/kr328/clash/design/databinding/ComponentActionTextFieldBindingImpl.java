/*
 * Binding for a text-field row with an icon, a FrameLayout action container, a title and a text
 * view. No variables are bound, so the state is just a dirty flag. invalidateAll sets it and asks
 * for a rebind, executeBindings resets it to zero without writing to any view, and
 * hasPendingBindings stays true only between those two calls.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.BaseObservable;
import androidx.databinding.DataBindingComponent;

import io.flyer.client.R;

public final class ComponentActionTextFieldBindingImpl extends ComponentActionTextFieldBinding  {

    /**
     * View id to slot index table: icon 1, action 2, title 3, text 4.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.icon_view, 1);
        sViewsWithIds.put(R.id.action_view, 2);
        sViewsWithIds.put(R.id.title_view, 3);
        sViewsWithIds.put(R.id.text_view, 4);
    }
    
    
    /**
     * Any nonzero value counts as pending; the only nonzero value assigned here is 1.
     */
    public long mDirtyFlags;
    
    public ComponentActionTextFieldBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root, FrameLayout actionView, View iconView, TextView titleView, TextView textView) {
        super(bindingComponent, root, actionView, iconView, titleView, textView);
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
    public final boolean onFieldChange(int fieldId, int localFieldId, @Nullable BaseObservable field) {
        // Returns false because no observable is ever registered, so no field change can require a
        // rebind.
        return false;
    }
    
    
    @Override
    public final void executeBindings() {
        synchronized(this) {
            // Clearing under the same lock that invalidateAll uses keeps hasPendingBindings from
            // seeing a half-finished update.
            mDirtyFlags = 0L;
        }
    }
}
