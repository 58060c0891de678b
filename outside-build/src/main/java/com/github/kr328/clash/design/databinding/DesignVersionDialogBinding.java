package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

/**
 * Gives callers direct final references to the dialog's five views.
 */
public abstract class DesignVersionDialogBinding extends ViewDataBinding {

    public final MaterialButton newsButton;
    public final MaterialButton retryButton;
    public final TextView statusText;
    public final MaterialButton updateButton;
    public final TextView versionTitle;

    public DesignVersionDialogBinding(DataBindingComponent bindingComponent, View root,
            MaterialButton newsButton, MaterialButton retryButton, TextView statusText,
            MaterialButton updateButton, TextView versionTitle) {
        // Zero local fields: nothing is observed, so only invalidation schedules a rebind.
        super(bindingComponent, root, 0);
        this.newsButton = newsButton;
        this.retryButton = retryButton;
        this.statusText = statusText;
        this.updateButton = updateButton;
        this.versionTitle = versionTitle;
    }
}
