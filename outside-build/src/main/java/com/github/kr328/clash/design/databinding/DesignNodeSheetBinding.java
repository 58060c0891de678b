/*
 * Abstract data-binding base for the node sheet layout; it only forwards its constructor arguments
 * to ViewDataBinding.
 */
package com.github.kr328.clash.design.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class DesignNodeSheetBinding extends ViewDataBinding {

    public DesignNodeSheetBinding(Object component, View root, int localFieldCount) {
        super(component, root, localFieldCount);
    }
}
