package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.Design;
import com.github.kr328.clash.design.OverrideSettingsDesign;
import com.github.kr328.clash.design.generated.callback.OnClickListener;
import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;

import io.flyer.client.R;

import androidx.databinding.adapters.ViewBindingAdapter;

public final class DesignSettingsOverideBindingImpl extends DesignSettingsOverideBinding implements OnClickListener.Listener {
    public static final SparseIntArray sViewsWithIds;
    public long mDirtyFlags = -1;
    public final CoordinatorLayout mboundView0;
    public final OnClickListener mCallback20;

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        // scroll_root goes to slot 5 by id. Slots 0 to 4 are found through binding tags.
        sparseIntArray.put(R.id.scroll_root, 5);
    }

    public DesignSettingsOverideBindingImpl(View view) {
        this(view, ViewDataBinding.mapBindings(null, view, 6, null, sViewsWithIds));
    }

    private DesignSettingsOverideBindingImpl(View view, Object[] objArr) {
        super(view, (FrameLayout) objArr[1], (ImageView) objArr[4], null, (ActivityBarLayout) objArr[2], (ObservableScrollView) objArr[5]);
        // The tags only served mapBindings, so they are cleared once the views are found.
        this.activityBarLayout.setTag(null);
        this.clearView.setTag(null);
        this.content.setTag(null);
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) objArr[0];
        this.mboundView0 = coordinatorLayout;
        coordinatorLayout.setTag(null);
        ((RelativeLayout) objArr[3]).setTag(null);
        setRootTag(view);
        // Source id 1 is the only callback, which is why _internalCallbackOnClick ignores its
        // argument.
        this.mCallback20 = new OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public final void _internalCallbackOnClick(int i) {
        Design design = this.mSelf;
        // With no design bound, the click is dropped. trySend never suspends and its result is not
        // checked.
        if (design != null) {
            design.request(OverrideSettingsDesign.Request.ResetOverride);
        }
    }

    @Override
    public final void executeBindings() {
        Surface surface;
        float dimension;
        int i;
        int i2;
        int i3;
        long j;
        // Swap the flags to 0 atomically. A field change arriving mid-pass sets its bits again and
        // is kept for the next pass.
        synchronized (this) {
            j = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        Design design = this.mSelf;
        long j2 = 15 & j;
        int i4 = 0;
        if (j2 != 0) {
            if (design != null) {
                surface = design.surface;
            } else {
                surface = null;
            }
            // Registers the current Surface in slot 0, replacing any earlier one, so its changes
            // reach onFieldChange.
            updateRegistration(0, surface);
            Insets insets = null;
            if (surface != null) {
                insets = surface.getInsets();
            }
            // A missing Surface or Insets zeroes all four paddings; end already starts at 0 above.
            if (insets != null) {
                i4 = insets.end;
                i = insets.bottom;
                i3 = insets.start;
                i2 = insets.top;
            } else {
                i = 0;
                i2 = 0;
                i3 = 0;
            }
            // Content sits below the bar. For example, a 168px toolbar plus a 72px top inset gives
            // 240.
            dimension = this.content.getResources().getDimension(R.dimen.toolbar_height) + i2;
        } else {
            // Unused placeholders, because the padding block checks the same mask.
            dimension = 0.0f;
            i = 0;
            i2 = 0;
            i3 = 0;
        }
        if (j2 != 0) {
            ViewBindingAdapter.setPaddingTop(this.activityBarLayout, i2);
            ViewBindingAdapter.setPaddingTop(this.content, dimension);
            ViewBindingAdapter.setPaddingBottom(this.content, i);
            ViewBindingAdapter.setPaddingStart(this.mboundView0, i3);
            ViewBindingAdapter.setPaddingEnd(this.mboundView0, i4);
        }
        if ((j & 8) != 0) {
            this.clearView.setOnClickListener(this.mCallback20);
        }
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 8L;
        }
        requestRebind();
    }

    @Override
    protected final boolean onFieldChange(int i, Object baseObservable, int i2) {
        if (i != 0) {
            return false;
        }
        Surface surface = (Surface) baseObservable;
        // Property 0 means the whole Surface changed.
        if (i2 == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
            return true;
        } else if (i2 != 23) {
            return false;
        } else {
            synchronized (this) {
                this.mDirtyFlags |= 4;
            }
            return true;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }
}
