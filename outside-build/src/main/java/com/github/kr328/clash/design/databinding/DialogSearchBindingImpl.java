/*
 * Binds a search dialog whose root LinearLayout is padded from the insets of an observable
 * Surface. onFieldChange and invalidateAll set dirty bits. executeBindings takes and clears all
 * the bits under the lock, then copies the four inset edges into the root's padding. If none of
 * the low three bits is set, the padding is left as it was.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.databinding.BaseObservable;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.AppRecyclerView;

import io.flyer.client.R;

import kotlin.io.CloseableKt;

public final class DialogSearchBindingImpl extends DialogSearchBinding {

	/**
	 * Maps view ids to slots of the bindings array. Slot 0 is the root, and the constructor casts
	 * slots 1 to 3 to the close, keyword and list views.
	 */
	public static final SparseIntArray sViewsWithIds;

	public long mDirtyFlags;

	public final LinearLayout mboundView0;

	static {
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.close_view, 1);
		sViewsWithIds.put(R.id.keyword_view, 2);
		sViewsWithIds.put(R.id.main_list, 3);
	}

	private DialogSearchBindingImpl(
		View view,
		Object[] bindings) {
		super(null, view, (ImageView) bindings[1], (AppCompatEditText) bindings[2], (AppRecyclerView) bindings[3]);
		mDirtyFlags = -1L;
		mboundView0 = (LinearLayout) bindings[0];
		mboundView0.setTag(null);
		setRootTag(view);
		invalidateAll();
	}

	public DialogSearchBindingImpl(View view) {
		// Four slots: the root plus the three ids in sViewsWithIds.
		this(view, mapBindings(view, 4, (ViewDataBinding.IncludedLayouts) null, sViewsWithIds));
	}

	@Override
	public final void executeBindings() {
		long dirty = 0L;
		synchronized (this) {
			dirty = mDirtyFlags;
			mDirtyFlags = 0L;
		}
		Surface surface = this.mSurface;
		// A null Surface or null insets leaves all four edges at 0, so the padding is set to zero
		// rather than kept.
		Insets insets = null;
		// Bits 0..2: surface object, surface insets, full invalidation
		long changed = dirty & 7L;
		int start = 0;
		int bottom = 0;
		int top = 0;
		int end = 0;
		if (changed != 0L) {
			if (surface != null) {
				insets = surface.insets;
			}

			if (insets != null) {
				start = insets.start;
				bottom = insets.bottom;
				top = insets.top;
				end = insets.end;
			}
		}

		if (changed != 0L) {
			CloseableKt.setPaddingStart(mboundView0, start);
			CloseableKt.setPaddingTop(mboundView0, top);
			CloseableKt.setPaddingEnd(mboundView0, end);
			CloseableKt.setPaddingBottom(mboundView0, bottom);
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
			// Sets only bit 2. Since 4 & 7 is nonzero, the next executeBindings reapplies the
			// padding.
			mDirtyFlags = 4L;
		}

		requestRebind();
	}

	@Override
	public final boolean onFieldChange(int localFieldId, int fieldId, BaseObservable observable) {
		// Only local field 0, the Surface in mSurface, is observed. fieldId 0 sets bit 0 and
		// fieldId 23 sets bit 1. Any other field returns false, so no rebind is scheduled.
		if(localFieldId != 0) {
			return false;
		}

		Surface surface = (Surface)observable;
		if(fieldId == 0) {
			synchronized(this) {
				this.mDirtyFlags = 1L | this.mDirtyFlags;
			}

			return true;
		}

		if(fieldId != 23) {
			return false;
		}

		synchronized(this) {
			this.mDirtyFlags = 2L | this.mDirtyFlags;
		}

		return true;
	}
}
