/*
 * Binds one switch preference row: the icon, title, summary and Material switch from the
 * preference_switch layout. inflate creates the row detached and adds it to the parent only when
 * attach is set. It then maps the views into a five-slot array, of which slots 1 to 4 are read,
 * and tags the root with the binding.
 */
package com.github.kr328.clash.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.switchmaterial.SwitchMaterial;

import io.flyer.client.R;

public abstract class PreferenceSwitchBinding extends ViewDataBinding {
    public final View iconView;
    public final TextView summaryView;
    public final SwitchMaterial switchView;
    public final TextView titleView;

    protected PreferenceSwitchBinding(DataBindingComponent component, View root, View iconView,
                                      TextView summaryView, SwitchMaterial switchView, TextView titleView) {
        super(component, root, 0);
        this.iconView = iconView;
        this.summaryView = summaryView;
        this.switchView = switchView;
        this.titleView = titleView;
    }

    public static PreferenceSwitchBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View root = inflater.inflate(R.layout.preference_switch, parent, false);
        if (attach) {
            parent.addView(root);
        }
        Object[] bindings = mapBindings(null, root, 5, null, PreferenceSwitchBindingImpl.sViewsWithIds);
        // Slots are 1 icon, 2 title, 3 summary and 4 switch; the constructor order icon, summary,
        // switch, title reads them as 1, 3, 4, 2.
        PreferenceSwitchBinding binding = new PreferenceSwitchBindingImpl(null, root, (View) bindings[1], (TextView) bindings[3],
                (SwitchMaterial) bindings[4], (TextView) bindings[2]);
        binding.setRootTag(root);
        return binding;
    }
}
