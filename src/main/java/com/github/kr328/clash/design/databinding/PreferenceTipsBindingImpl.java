/*
 * Binding for a single tips TextView with no bound variables. executeBindings only clears
 * mDirtyFlags, and invalidateAll sets it to 1 and requests a rebind, so hasPendingBindings is true
 * only between those two calls.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import io.flyer.client.R;

public final class PreferenceTipsBindingImpl extends PreferenceTipsBinding {

	public static final SparseIntArray sViewsWithIds;

	public long mDirtyFlags;

	static {
		sViewsWithIds = new SparseIntArray();
		// The tips view id is mapped to binding slot 1.
		sViewsWithIds.put(R.id.tips, 1);
	}

	public PreferenceTipsBindingImpl(
		DataBindingComponent component,
		View view,
		TextView tips) {
		super(component, view, tips);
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
	protected final boolean onFieldChange(int localFieldId, Object observable, int fieldId) {
		// Declines every field change, since no observable is registered.
		return false;
	}

	@Override
	public final boolean setVariable(int variableId, Object variable) {
		return false;
	}
}
