/*
 * Abstract binding base for a node row layout. It stores the LinearLayout that holds the row so
 * subclasses and callers can reach it directly.
 */
package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class ComponentNodeRowBinding extends ViewDataBinding {
    
    public final LinearLayout nodeRow;
    
    public ComponentNodeRowBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root, LinearLayout nodeRow) {
        // The trailing 0 tells the data binding base that this layout observes no fields.
        super(bindingComponent, root, 0);
        this.nodeRow = nodeRow;
    }
}
