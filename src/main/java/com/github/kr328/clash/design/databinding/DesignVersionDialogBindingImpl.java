/*
 * Concrete version dialog binding with no data variables. Its views arrive through the
 * constructor, and its only state is a dirty flag. The static table, read by
 * DesignVersionDialogBinding.inflate, assigns slots 1 to 5 to the title, the status text and the
 * update, retry and news buttons.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.google.android.material.button.MaterialButton;

import io.flyer.client.R;

public final class DesignVersionDialogBindingImpl extends DesignVersionDialogBinding {
    public static final SparseIntArray sViewsWithIds;
    public long mDirtyFlags;

    /**
     * Calls neither invalidateAll nor setRootTag, so mDirtyFlags starts at 0 and no rebind is
     * requested at creation.
     */
    public DesignVersionDialogBindingImpl(DataBindingComponent dataBindingComponent, View view, MaterialButton materialButton, MaterialButton materialButton2, TextView textView, MaterialButton materialButton3, TextView textView2) {
        super(dataBindingComponent, view, materialButton, materialButton2, textView, materialButton3, textView2);
    }

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.versionTitle, 1);
        sViewsWithIds.put(R.id.statusText, 2);
        sViewsWithIds.put(R.id.updateButton, 3);
        sViewsWithIds.put(R.id.retryButton, 4);
        sViewsWithIds.put(R.id.newsButton, 5);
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
    protected final boolean onFieldChange(int localFieldId, Object baseObservable, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }
}
