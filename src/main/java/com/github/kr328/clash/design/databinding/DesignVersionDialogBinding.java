/*
 * Base binding for the version dialog, holding its two text views and three buttons as public
 * fields. inflate builds the layout and resolves those views through the subclass id table. It
 * then returns the concrete DesignVersionDialogBindingImpl.
 */
package com.github.kr328.clash.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

import io.flyer.client.R;

public abstract class DesignVersionDialogBinding extends ViewDataBinding {

    public final MaterialButton newsButton;
    public final MaterialButton retryButton;
    public final TextView statusText;
    public final MaterialButton updateButton;
    public final TextView versionTitle;

    public DesignVersionDialogBinding(DataBindingComponent bindingComponent, View root,
            MaterialButton newsButton, MaterialButton retryButton, TextView statusText,
            MaterialButton updateButton, TextView versionTitle) {
        // The trailing 0 tells ViewDataBinding that there are no observable local fields to track.
        super(bindingComponent, root, 0);
        this.newsButton = newsButton;
        this.retryButton = retryButton;
        this.statusText = statusText;
        this.updateButton = updateButton;
        this.versionTitle = versionTitle;
    }

    public static DesignVersionDialogBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and without attaching, so the caller must place the returned
        // root itself.
        View root = inflater.inflate(R.layout.design_version_dialog, null, false);
        // The subclass id table fills slots 1 to 5 of a six-slot array, and the casts below pick
        // slots by that table. For example, slot 5 is newsButton and slot 1 is versionTitle.
        Object[] bindings = mapBindings(null, root, 6, null, DesignVersionDialogBindingImpl.sViewsWithIds);
        return new DesignVersionDialogBindingImpl(null, root, (MaterialButton) bindings[5], (MaterialButton) bindings[4],
                (TextView) bindings[2], (MaterialButton) bindings[3], (TextView) bindings[1]);
    }
}
