/*
 * Holds typed references to four LinearLayout views of a bound layout, passed in by a subclass
 * constructor together with the binding component and the root view, and stores each one in a
 * final public field.
 */
package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class DesignSubscriptionSheetBinding extends ViewDataBinding {
    public static final int clinitFlag = 0;
    public final LinearLayout addQrRow;
    public final LinearLayout addUrlRow;
    public final LinearLayout profileList;
    public final LinearLayout updateAllRow;

    public DesignSubscriptionSheetBinding(DataBindingComponent dataBindingComponent, View view, LinearLayout addQrRow, LinearLayout addUrlRow, LinearLayout profileList, LinearLayout updateAllRow) {
        // The zero tells ViewDataBinding that this binding tracks no observable local fields.
        super(dataBindingComponent, view, 0);
        this.addQrRow = addQrRow;
        this.addUrlRow = addUrlRow;
        this.profileList = profileList;
        this.updateAllRow = updateAllRow;
    }
}
