/*
 * Binding for a dialog with a TextInputLayout and its TextInputEditText that binds no variables,
 * so executeBindings only clears the dirty flags. invalidateAll sets flag 1 and requests a rebind,
 * and hasPendingBindings stays true until that rebind runs.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.BaseObservable;
import androidx.databinding.DataBindingComponent;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.flyer.client.R;

public final class DialogTextFieldBindingImpl extends DialogTextFieldBinding {

	/**
	 * Maps the layout and field ids to binding slots 1 and 2.
	 */
	public static final SparseIntArray sViewsWithIds;

	public long mDirtyFlags;

	static {
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.text_layout, 1);
		sViewsWithIds.put(R.id.text_field, 2);
	}

	public DialogTextFieldBindingImpl(
		DataBindingComponent component,
		View view,
		TextInputEditText textField,
		TextInputLayout textLayout) {
		super(component, view, textField, textLayout);
	}

	@Override
	public final void executeBindings() {
		synchronized (this) {
			mDirtyFlags = 0L;
			return;
		}
	}

	@Override
	public final boolean hasPendingBindings() {
		synchronized (this) {
			if (mDirtyFlags == 0L) {
				return false;
			}
		}

		return true;
	}

	@Override
	public final void invalidateAll() {
		synchronized (this) {
			mDirtyFlags = 1L;
		}

		requestRebind();
	}

	@Override
	public final boolean onFieldChange(int localFieldId, int fieldId, BaseObservable observable) {
		// No observable fields are registered, so every change report is declined.
		return false;
	}
}
