package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.Design;
import com.github.kr328.clash.design.MetaFeatureSettingsDesign;
import com.github.kr328.clash.design.generated.callback.OnClickListener;
import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;

import io.flyer.client.R;

import androidx.databinding.adapters.ViewBindingAdapter;

public final class DesignSettingsMetaFeatureBindingImpl extends DesignSettingsMetaFeatureBinding implements OnClickListener.Listener {
    public static final SparseIntArray sViewsWithIds;
    public long mDirtyFlags = -1;
    public final CoordinatorLayout mboundView0;
    public final OnClickListener mCallback14;

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.scroll_root, 5);
    }

    public DesignSettingsMetaFeatureBindingImpl(View view) {
        // Six slots, indices 0 to 5, match the casts below. Only scroll_root is found by id; the
        // rest are found by their binding tags.
        this(view, ViewDataBinding.mapBindings(null, view, 6, null, sViewsWithIds));
    }

    private DesignSettingsMetaFeatureBindingImpl(View view, Object[] objArr) {
        super(view, (FrameLayout) objArr[1], (ImageView) objArr[4], null, (ActivityBarLayout) objArr[2], (ObservableScrollView) objArr[5]);
        this.activityBarLayout.setTag(null);
        this.clearView.setTag(null);
        this.content.setTag(null);
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) objArr[0];
        this.mboundView0 = coordinatorLayout;
        coordinatorLayout.setTag(null);
        ((RelativeLayout) objArr[3]).setTag(null);
        setRootTag(view);
        this.mCallback14 = new OnClickListener(this, 1);
        // Sets flag 8, so the first pass applies padding and attaches the click listener.
        invalidateAll();
    }

    @Override
    public final void _internalCallbackOnClick(int i) {
        Design design = this.mSelf;
        if (design != null) {
            design.request(MetaFeatureSettingsDesign.Request.ResetOverride);
        }
    }

    @Override
    public final void executeBindings() {
        float dimension;
        int i;
        int i2;
        int i3;
        long j;
        // Read and clear under the lock, so flags raised by onFieldChange during this pass survive
        // for the next one.
        synchronized (this) {
            j = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        Design design = this.mSelf;
        // Any of bits 1, 2, 4 or 8 reruns the padding. Only bit 8 reattaches the listener.
        long j2 = 15 & j;
        int i4 = 0;
        if (j2 != 0) {
            Surface surface = design != null ? design.surface : null;
            updateRegistration(0, surface);
            Insets insets = surface != null ? surface.getInsets() : null;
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
            // Example: a toolbar_height of 168px plus an insets.top of 72 gives content a top
            // padding of 240.
            dimension = this.content.getResources().getDimension(R.dimen.toolbar_height) + i2;
        } else {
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
            this.clearView.setOnClickListener(this.mCallback14);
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
        // Only field 0, the Surface, is observed.
        if (i != 0) {
            return false;
        }
        Surface surface = (Surface) baseObservable;
        // Property 0 is a whole-Surface change (flag 1) and property 23 raises flag 4. Other ids
        // return false and cause no rebind.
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
