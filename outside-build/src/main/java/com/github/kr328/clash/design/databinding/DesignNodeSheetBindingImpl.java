/*
 * Binding for the node sheet layout, which has no bound expressions, so it keeps only a dirty
 * flag: invalidateAll sets it and executeBindings clears it, both under the instance lock.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.BaseObservable;

import io.flyer.client.R;

public final class DesignNodeSheetBindingImpl
        extends DesignNodeSheetBinding {

    public static final SparseIntArray sViewsWithIds;

    /**
     * Starts at 0 because the constructor never calls invalidateAll, so hasPendingBindings reports
     * false until something invalidates the binding.
     */
    public long mDirtyFlags;

    // ---- 初始化静态 View ID 映射 ----
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.nodeList, 1);
    }

    // ---- 构造函数（等价 super(component, root, localFieldCount)）----
    public DesignNodeSheetBindingImpl(Object component, View root, int localFieldCount) {
        super(component, root, localFieldCount);
    }

    // ---- executeBindings（无绑定表达式，仅清除脏标记）----
    @Override
    public final void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }

    // ---- 是否存在未完成绑定 ----
    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0L;
        }
    }

    // ---- 强制刷新所有绑定 ----
    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // 1L 表示存在一个需要刷新的绑定（即整个布局）
            this.mDirtyFlags = 1L;
        }
        requestRebind();
    }

    // ---- 字段变化回调（无可观察字段）----
    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId, BaseObservable baseObservable) {
        // Returning false tells the caller that no rebind is needed, since nothing is registered
        // for observation here.
        return false;
    }
}
