/*
 * Binds a tips row, a single text view from the preference_tips layout. inflate creates the row
 * detached, adds it to the parent when attach is set, reads the text view from slot 1 of the
 * mapped views, and tags the root with the binding. A null parent is allowed only when attach is
 * false.
 */
package com.github.kr328.clash.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import io.flyer.client.R;

public abstract class PreferenceTipsBinding extends ViewDataBinding {
    public final TextView tips;

    protected PreferenceTipsBinding(DataBindingComponent component, View root, TextView tips) {
        super(component, root, 0);
        this.tips = tips;
    }

    public static PreferenceTipsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View root = inflater.inflate(R.layout.preference_tips, parent, false);
        if (attach) {
            parent.addView(root);
        }
        Object[] bindings = mapBindings(null, root, 2, null, PreferenceTipsBindingImpl.sViewsWithIds);
        PreferenceTipsBinding binding = new PreferenceTipsBindingImpl(null, root, (TextView) bindings[1]);
        binding.setRootTag(root);
        return binding;
    }
}
