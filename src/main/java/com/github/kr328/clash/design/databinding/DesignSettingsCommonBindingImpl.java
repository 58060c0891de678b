/*
 * Applies window insets to the common settings layout from a Surface that is passed in through
 * setSurface. setSurface registers the surface in observer slot 0, marks bit 1 and requests a
 * rebind. Later insets changes arrive through onFieldChange as bit 2, and invalidateAll sets bit
 * 4. executeBindings takes and clears the flags under the lock and, if any of the three bits is
 * set, pads the toolbar, the content frame and the root.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.BR;
import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;

import io.flyer.client.R;

import androidx.databinding.adapters.ViewBindingAdapter;

public final class DesignSettingsCommonBindingImpl extends DesignSettingsCommonBinding {

    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public long mDirtyFlags = -1L;
    public final CoordinatorLayout mboundView0;
    static {
        // scroll_root is placed in slot 3. mapBindings fills slot 0 with the root, 1 with the
        // content frame and 2 with the toolbar bar.
        sViewsWithIds.put(R.id.scroll_root, 3);
    }

    public DesignSettingsCommonBindingImpl(View view) {
        this(view, ViewDataBinding.mapBindings(null, view, 4, null, sViewsWithIds));
    }

    private DesignSettingsCommonBindingImpl(View view, Object[] bindings) {
        super(null, view, (ActivityBarLayout) bindings[2], (FrameLayout) bindings[1], (ObservableScrollView) bindings[3]);
        activityBarLayout.setTag(null);
        content.setTag(null);
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) bindings[0];
        mboundView0 = coordinatorLayout;
        coordinatorLayout.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags == 0) {
                return false;
            }
            return true;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only slot 0, the surface, is observed; any other property change returns false and
        // schedules nothing.
        if (localFieldId != 0) {
            return false;
        }
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 1;
            }
            return true;
        } else if (fieldId != BR.insets) {
            return false;
        } else {
            synchronized (this) {
                mDirtyFlags |= 2;
            }
            return true;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 4 is separate from the two surface bits, but the mask 7 in executeBindings
            // covers it, so a full invalidation always redoes the padding.
            mDirtyFlags = 4;
        }
        requestRebind();
    }

    @Override
    public void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Surface surface = mSurface;
        float contentTop = 0.0f;
        int top = 0;
        int start = 0;
        int end = 0;
        int bottom = 0;
        // Registration happens in setSurface, so this pass only reads the insets. A null surface
        // or null insets leaves every padding at 0 and contentTop at the toolbar height alone.
        boolean surfaceDirty = (dirtyFlags & 7) != 0;
        if (surfaceDirty) {
            Insets insets = surface != null ? surface.getInsets() : null;
            if (insets != null) {
                start = insets.start;
                top = insets.top;
                bottom = insets.bottom;
                end = insets.end;
            }
            // Content starts below the toolbar, which is itself shifted down by the top inset
            contentTop = content.getResources().getDimension(R.dimen.toolbar_height) + ((float) top);
        }
        if (surfaceDirty) {
            ViewBindingAdapter.setPaddingTop(activityBarLayout, top);
            ViewBindingAdapter.setPaddingTop(content, contentTop);
            ViewBindingAdapter.setPaddingBottom(content, bottom);
            ViewBindingAdapter.setPaddingStart(mboundView0, start);
            ViewBindingAdapter.setPaddingEnd(mboundView0, end);
        }
    }

    @Override
    public final void setSurface(Surface surface) {
        // Registering first moves the slot 0 observer to the new surface, or drops it for null, so
        // only that surface's insets changes mark bit 2.
        updateRegistration(0, surface);
        mSurface = surface;
        synchronized (this) {
            mDirtyFlags |= 1;
        }
        // Notifies observers of this binding's surface property, then schedules the rebind that
        // consumes bit 1.
        notifyPropertyChanged(BR.surface);
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }
}
