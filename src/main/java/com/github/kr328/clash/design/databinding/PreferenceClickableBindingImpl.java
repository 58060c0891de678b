/*
 * Binding for a clickable preference row with icon, title and summary views and no bound
 * variables. executeBindings only resets the dirty flags. After invalidateAll sets them to 1 and
 * requests a rebind, hasPendingBindings reports true until that run.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import io.flyer.client.R;

public final class PreferenceClickableBindingImpl extends PreferenceClickableBinding {

	public static final SparseIntArray sViewsWithIds;

	public long mDirtyFlags;

	static {
		// Assigns the icon, title and summary ids to binding slots 1 to 3.
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.icon_view, 1);
		sViewsWithIds.put(R.id.title_view, 2);
		sViewsWithIds.put(R.id.summary_view, 3);
	}

	public PreferenceClickableBindingImpl(
		DataBindingComponent component,
		View view,
		View iconView,
		TextView summaryView,
		TextView titleView) {
		super(component, view, iconView, summaryView, titleView);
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
		return false;
	}

	@Override
	public final boolean setVariable(int variableId, Object variable) {
		// No variable id is accepted, so callers get false for any id.
		return false;
	}
}
