/*
 * Binds one clickable preference row: the icon, title and summary views taken from the inflated
 * preference_clickable layout. inflate builds the row detached and attaches it only when asked. It
 * then maps the row's tagged views and tags the root with the binding.
 */
package com.github.kr328.clash.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import io.flyer.client.R;

public abstract class PreferenceClickableBinding extends ViewDataBinding {
    public final View iconView;
    public final TextView summaryView;
    public final TextView titleView;

    protected PreferenceClickableBinding(DataBindingComponent component, View root, View iconView,
                                         TextView summaryView, TextView titleView) {
        super(component, root, 0);
        this.iconView = iconView;
        this.summaryView = summaryView;
        this.titleView = titleView;
    }

    public static PreferenceClickableBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        // The row is inflated unattached and added by hand, so attach needs a non-null parent.
        View root = inflater.inflate(R.layout.preference_clickable, parent, false);
        if (attach) {
            parent.addView(root);
        }
        Object[] bindings = mapBindings(null, root, 4, null, PreferenceClickableBindingImpl.sViewsWithIds);
        // Slot 1 is the icon, 2 the title and 3 the summary, while the constructor takes icon,
        // summary, title, hence the order 1, 3, 2.
        PreferenceClickableBinding binding = new PreferenceClickableBindingImpl(null, root, (View) bindings[1], (TextView) bindings[3], (TextView) bindings[2]);
        binding.setRootTag(root);
        return binding;
    }
}
