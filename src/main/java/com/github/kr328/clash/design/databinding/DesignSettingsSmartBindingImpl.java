package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.Design;
import com.github.kr328.clash.design.SmartOptimizeDesign;
import com.github.kr328.clash.design.generated.callback.OnClickListener;
import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;

import io.flyer.client.R;

import androidx.databinding.adapters.ViewBindingAdapter;

public final class DesignSettingsSmartBindingImpl extends DesignSettingsSmartBinding implements OnClickListener.Listener {
    public static final SparseIntArray sViewsWithIds;
    public long mDirtyFlags = -1;
    public final CoordinatorLayout mboundView0;
    public final OnClickListener mCallback8;

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.scroll_root, 5);
    }

    public DesignSettingsSmartBindingImpl(View view) {
        // Six slots: 0 root, 1 content, 2 bar, 3 a RelativeLayout, 4 clearView, 5 scroll_root.
        this(view, ViewDataBinding.mapBindings(null, view, 6, null, sViewsWithIds));
    }

    private DesignSettingsSmartBindingImpl(View view, Object[] objArr) {
        super(view, (FrameLayout) objArr[1], (ImageView) objArr[4], null, (ActivityBarLayout) objArr[2], (ObservableScrollView) objArr[5]);
        this.activityBarLayout.setTag(null);
        this.clearView.setTag(null);
        this.content.setTag(null);
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) objArr[0];
        this.mboundView0 = coordinatorLayout;
        coordinatorLayout.setTag(null);
        ((RelativeLayout) objArr[3]).setTag(null);
        setRootTag(view);
        this.mCallback8 = new OnClickListener(this, 1);
        // Invalidate last, after mCallback8 is assigned, so the first pass can attach it.
        invalidateAll();
    }

    @Override
    public final void _internalCallbackOnClick(int i) {
        SmartOptimizeDesign smartOptimizeDesign = this.mSelf;
        if (smartOptimizeDesign != null) {
            smartOptimizeDesign.onClear.invoke();
        }
    }

    @Override
    public final void executeBindings() {
        float dimension;
        int i;
        int i2;
        int i3;
        long j;
        synchronized (this) {
            j = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        Design design = this.mSelf;
        // Mask 15 spans bits 1, 2, 4 and 8, so a full invalidation also redoes the padding.
        long j2 = 15 & j;
        int i4 = 0;
        if (j2 != 0) {
            Surface surface = design != null ? design.surface : null;
            updateRegistration(0, surface);
            Insets insets = surface != null ? surface.getInsets() : null;
            // With no insets every padding is 0, and content's top padding is only the toolbar
            // height.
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
            // getDimension returns pixels. For example, 168 plus a top inset of 72 gives 240.
            dimension = this.content.getResources().getDimension(R.dimen.toolbar_height) + i2;
        } else {
            dimension = 0.0f;
            i = 0;
            i2 = 0;
            i3 = 0;
        }
        if (j2 != 0) {
            // The top inset goes to both the bar and content; start and end go to the root.
            ViewBindingAdapter.setPaddingTop(this.activityBarLayout, i2);
            ViewBindingAdapter.setPaddingTop(this.content, dimension);
            ViewBindingAdapter.setPaddingBottom(this.content, i);
            ViewBindingAdapter.setPaddingStart(this.mboundView0, i3);
            ViewBindingAdapter.setPaddingEnd(this.mboundView0, i4);
        }
        // Only a full invalidation rebinds the listener. Surface changes leave it alone.
        if ((j & 8) != 0) {
            this.clearView.setOnClickListener(this.mCallback8);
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
        // Field 0 is the only observed object, the Surface.
        if (i != 0) {
            return false;
        }
        Surface surface = (Surface) baseObservable;
        if (i2 == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
            return true;
        } else if (i2 != 23) {
            // Unknown property ids return false, so they trigger no rebind.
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
