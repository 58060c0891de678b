package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.Design;
import com.github.kr328.clash.design.UsageDesign;
import com.github.kr328.clash.design.generated.callback.OnClickListener;
import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;

import io.flyer.client.R;

import androidx.databinding.adapters.ViewBindingAdapter;

public final class DesignSettingsUsageBindingImpl extends DesignSettingsUsageBinding implements OnClickListener.Listener {
    public static final SparseIntArray sViewsWithIds;
    public long mDirtyFlags = -1;
    public final CoordinatorLayout mboundView0;
    public final OnClickListener mCallback25;

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        // Only scroll_root, slot 5, is looked up by id. The rest come from binding tags.
        sparseIntArray.put(R.id.scroll_root, 5);
    }

    public DesignSettingsUsageBindingImpl(View view) {
        this(view, ViewDataBinding.mapBindings(null, view, 6, null, sViewsWithIds));
    }

    private DesignSettingsUsageBindingImpl(View view, Object[] objArr) {
        super(view, (FrameLayout) objArr[1], (ImageView) objArr[4], null, (ActivityBarLayout) objArr[2], (ObservableScrollView) objArr[5]);
        this.activityBarLayout.setTag(null);
        this.content.setTag(null);
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) objArr[0];
        this.mboundView0 = coordinatorLayout;
        coordinatorLayout.setTag(null);
        ((RelativeLayout) objArr[3]).setTag(null);
        // refreshView is slot 4; its tag is cleared like the others.
        this.refreshView.setTag(null);
        setRootTag(view);
        this.mCallback25 = new OnClickListener(this, 1);
        // Must follow the mCallback25 assignment, because flag 8 makes the first pass attach it.
        invalidateAll();
    }

    @Override
    public final void _internalCallbackOnClick(int i) {
        UsageDesign usageDesign = this.mSelf;
        if (usageDesign != null) {
            // With no design bound, the click does nothing.
            usageDesign.onRefresh.invoke();
        }
    }

    @Override
    public final void executeBindings() {
        float dimension;
        int i;
        int i2;
        int i3;
        long j;
        // Taking and clearing under the lock keeps a concurrent onFieldChange flag from being
        // wiped.
        synchronized (this) {
            j = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        Design design = this.mSelf;
        long j2 = 15 & j;
        int i4 = 0;
        if (j2 != 0) {
            Surface surface = design != null ? design.surface : null;
            // Switches observation to the current Surface, which may be null, so later changes
            // reach onFieldChange.
            updateRegistration(0, surface);
            Insets insets = surface != null ? surface.getInsets() : null;
            // Null insets leave every padding at 0.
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
            // Example: a 168px toolbar_height and a 72px top inset put content's top padding at
            // 240.
            dimension = this.content.getResources().getDimension(R.dimen.toolbar_height) + i2;
        } else {
            // Never applied, because the next block is guarded by the same mask.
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
        // The listener is set only on a full invalidation (flag 8).
        if ((j & 8) != 0) {
            this.refreshView.setOnClickListener(this.mCallback25);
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
        // 0 marks a whole-Surface change (flag 1) and 23 sets flag 4. Any other id returns false.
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
