/*
 * Binding for a category header TextView whose only bound work is a start padding computed from
 * dimension resources. invalidateAll sets bit 1. executeBindings applies the padding only when
 * that bit was taken from mDirtyFlags, and leaves the flags at 0 afterwards.
 */
package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import io.flyer.client.R;

import androidx.databinding.adapters.ViewBindingAdapter;

public final class PreferenceCategoryBindingImpl extends ViewDataBinding {

	public long mDirtyFlags;

	public final TextView textView;

	public PreferenceCategoryBindingImpl(
		DataBindingComponent component,
		View view,
		TextView textView) {
		// The 0 means there are no observable fields, which matches onFieldChange always returning
		// false.
		super(component, view, 0);
		this.textView = textView;
	}

	@Override
	public final void executeBindings() {
		long dirty = 0L;
		synchronized (this) {
			dirty = mDirtyFlags;
			mDirtyFlags = 0L;
		}
		if((dirty & 1L) != 0L) {
			View headerView = ((View)this.textView);
			float componentSize = headerView.getResources().getDimension(R.dimen.item_header_component_size);
			// Indent past the header component and its margins on both sides
			ViewBindingAdapter.setPaddingStart(headerView, componentSize + this.textView.getResources().getDimension(R.dimen.item_header_margin) * 2.0F);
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
		return false;
	}

	@Override
	public final boolean setVariable(int variableId, Object variable) {
		return false;
	}
}
