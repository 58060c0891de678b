/*
 * Binds the settings screen. It pads the toolbar, the root and the content column from the
 * design's window insets, and it wires twelve clickable views to navigation requests on the bound
 * design. Each click goes through a generated OnClickListener that carries a fixed source id back
 * to _internalCallbackOnClick, which maps that id to one SettingsDesign.Request. Dirty bits in
 * mDirtyFlags, guarded by the object lock, decide what executeBindings redoes. Bits 1, 4 or 8 redo
 * the padding, and only bit 8, which invalidateAll sets, reattaches the click listeners.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.BR;
import com.github.kr328.clash.design.Design;
import com.github.kr328.clash.design.SettingsDesign;
import com.github.kr328.clash.design.generated.callback.OnClickListener;
import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;

import io.flyer.client.R;

import androidx.databinding.adapters.ViewBindingAdapter;

public final class DesignSettingsBindingImpl extends DesignSettingsBinding implements OnClickListener.Listener {

    /**
     * Places the scroll_root view at slot 15 of the 16-slot bindings array.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public long mDirtyFlags = -1L;
    public final CoordinatorLayout mboundView0;
    public final LinearLayout mboundView1;
    public final LinearLayout mboundView10;
    public final LinearLayout mboundView11;
    public final LinearLayout mboundView12;
    public final TextView mboundView13;
    public final LinearLayout mboundView2;
    public final LinearLayout mboundView3;
    public final LinearLayout mboundView4;
    public final LinearLayout mboundView5;
    public final LinearLayout mboundView6;
    public final LinearLayout mboundView7;
    public final LinearLayout mboundView8;
    public final LinearLayout mboundView9;
    public final OnClickListener mCallback39;
    public final OnClickListener mCallback37;
    public final OnClickListener mCallback35;
    public final OnClickListener mCallback43;
    public final OnClickListener mCallback33;
    public final OnClickListener mCallback42;
    public final OnClickListener mCallback40;
    public final OnClickListener mCallback38;
    public final OnClickListener mCallback36;
    public final OnClickListener mCallback34;
    public final OnClickListener mCallback44;
    public final OnClickListener mCallback41;
    static {
        sViewsWithIds.put(R.id.scroll_root, 15);
    }

    public DesignSettingsBindingImpl(View view) {
        // mapBindings returns 16 views. Slot 0 is the root CoordinatorLayout, 1 the padded content
        // column, 2 to 12 the clickable rows, 13 a clickable TextView, 14 the toolbar bar and 15
        // the scroll root.
        this(view, ViewDataBinding.mapBindings(null, view, 16, null, sViewsWithIds));
    }

    private DesignSettingsBindingImpl(View view, Object[] bindings) {
        super(null, view, (ActivityBarLayout) bindings[14], (ObservableScrollView) bindings[15]);
        // Each mapped view's tag is cleared once the view has been captured in a field.
        activityBarLayout.setTag(null);
        mboundView0 = (CoordinatorLayout) bindings[0];
        mboundView0.setTag(null);
        mboundView1 = (LinearLayout) bindings[1];
        mboundView1.setTag(null);
        mboundView10 = (LinearLayout) bindings[10];
        mboundView10.setTag(null);
        mboundView11 = (LinearLayout) bindings[11];
        mboundView11.setTag(null);
        mboundView12 = (LinearLayout) bindings[12];
        mboundView12.setTag(null);
        mboundView13 = (TextView) bindings[13];
        mboundView13.setTag(null);
        mboundView2 = (LinearLayout) bindings[2];
        mboundView2.setTag(null);
        mboundView3 = (LinearLayout) bindings[3];
        mboundView3.setTag(null);
        mboundView4 = (LinearLayout) bindings[4];
        mboundView4.setTag(null);
        mboundView5 = (LinearLayout) bindings[5];
        mboundView5.setTag(null);
        mboundView6 = (LinearLayout) bindings[6];
        mboundView6.setTag(null);
        mboundView7 = (LinearLayout) bindings[7];
        mboundView7.setTag(null);
        mboundView8 = (LinearLayout) bindings[8];
        mboundView8.setTag(null);
        mboundView9 = (LinearLayout) bindings[9];
        mboundView9.setTag(null);
        setRootTag(view);
        // The second argument is the source id handed back to _internalCallbackOnClick. These
        // listeners are created once here and reused by every rebind.
        mCallback39 = new OnClickListener(this, 7);
        mCallback37 = new OnClickListener(this, 5);
        mCallback35 = new OnClickListener(this, 3);
        mCallback43 = new OnClickListener(this, 11);
        mCallback33 = new OnClickListener(this, 1);
        mCallback42 = new OnClickListener(this, 10);
        mCallback40 = new OnClickListener(this, 8);
        mCallback38 = new OnClickListener(this, 6);
        mCallback36 = new OnClickListener(this, 4);
        mCallback34 = new OnClickListener(this, 2);
        mCallback44 = new OnClickListener(this, 12);
        mCallback41 = new OnClickListener(this, 9);
        // Sets bit 8, the only bit that makes executeBindings attach the click listeners, so the
        // first binding pass wires every row.
        invalidateAll();
    }

    /**
     * Reports pending work while any dirty bit is set; executeBindings clears all of them.
     */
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
        // Only slot 0 is observed, which is the surface registered in executeBindings. A change to
        // the whole object sets bit 1 and an insets change sets bit 4, and neither bit reattaches
        // the click listeners.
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
                mDirtyFlags |= 4;
            }
            return true;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, so bit 8 alone remains; that bit passes both the 0xf
            // padding test and the bit 8 listener test.
            mDirtyFlags = 8;
        }
        requestRebind();
    }

    @Override
    public void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Snapshots and clears the flags in one locked step. A change that arrives while views
            // are being updated sets fresh bits and schedules another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Design design = mSelf;
        float contentTop = 0.0f;
        int top = 0;
        int start = 0;
        int end = 0;
        int bottom = 0;
        boolean surfaceDirty = (dirtyFlags & 0xf) != 0;
        if (surfaceDirty) {
            // With no design bound, the surface is null and updateRegistration drops any earlier
            // observer, so all paddings fall back to 0.
            Surface surface = design != null ? design.surface : null;
            updateRegistration(0, surface);
            Insets insets = surface != null ? surface.getInsets() : null;
            if (insets != null) {
                start = insets.start;
                top = insets.top;
                end = insets.end;
                bottom = insets.bottom;
            }
            // Content starts below the toolbar, which is itself shifted down by the top inset
            contentTop = mboundView1.getResources().getDimension(R.dimen.toolbar_height) + ((float) top);
        }
        if (surfaceDirty) {
            // Side insets go on the root, so the toolbar and the column shift together. The top
            // inset goes on the toolbar, and the column gets the toolbar height plus that inset.
            // For example, with toolbar_height at 112 px and a top inset of 48, the toolbar gets
            // 48 and the column 160.
            ViewBindingAdapter.setPaddingTop(activityBarLayout, top);
            ViewBindingAdapter.setPaddingStart(mboundView0, start);
            ViewBindingAdapter.setPaddingEnd(mboundView0, end);
            ViewBindingAdapter.setPaddingTop(mboundView1, contentTop);
            ViewBindingAdapter.setPaddingBottom(mboundView1, bottom);
        }
        // The listeners capture no bound value, so they only need attaching on a full
        // invalidation. The view at index k gets the callback with source id k minus 1:
        // mboundView2 gets id 1, mboundView10 gets id 9 and mboundView13 gets id 12.
        if ((dirtyFlags & 8) != 0) {
            mboundView10.setOnClickListener(mCallback41);
            mboundView11.setOnClickListener(mCallback42);
            mboundView12.setOnClickListener(mCallback43);
            mboundView13.setOnClickListener(mCallback44);
            mboundView2.setOnClickListener(mCallback33);
            mboundView3.setOnClickListener(mCallback34);
            mboundView4.setOnClickListener(mCallback35);
            mboundView5.setOnClickListener(mCallback36);
            mboundView6.setOnClickListener(mCallback37);
            mboundView7.setOnClickListener(mCallback38);
            mboundView8.setOnClickListener(mCallback39);
            mboundView9.setOnClickListener(mCallback40);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId) {
        SettingsDesign design;
        switch (sourceId) {
            // Ids 1 to 12 follow the views from mboundView2 to mboundView13. For example, a tap on
            // mboundView8 arrives here as id 7 and requests OpenNetworkSettings.
            case 1:
                design = mSelf;
                if (design != null) {
                    design.request(SettingsDesign.Request.OpenCoLong);
                    return;
                }
                return;
            case 2:
                design = mSelf;
                if (design != null) {
                    design.request(SettingsDesign.Request.OpenNodeTestPage);
                    return;
                }
                return;
            case 3:
                design = mSelf;
                if (design != null) {
                    design.request(SettingsDesign.Request.OpenSmartOptimize);
                    return;
                }
                return;
            case 4:
                design = mSelf;
                if (design != null) {
                    design.request(SettingsDesign.Request.OpenUsage);
                    return;
                }
                return;
            case 5:
                design = mSelf;
                if (design != null) {
                    design.request(SettingsDesign.Request.OpenRules);
                    return;
                }
                return;
            case 6:
                design = mSelf;
                if (design != null) {
                    design.request(SettingsDesign.Request.OpenDnsSettings);
                    return;
                }
                return;
            case 7:
                design = mSelf;
                if (design != null) {
                    design.request(SettingsDesign.Request.OpenNetworkSettings);
                    return;
                }
                return;
            case 8:
                design = mSelf;
                if (design != null) {
                    design.request(SettingsDesign.Request.OpenOverrideSettings);
                    return;
                }
                return;
            case 9:
                design = mSelf;
                if (design != null) {
                    design.request(SettingsDesign.Request.OpenMetaFeatureSettings);
                    return;
                }
                return;
            case 10:
                design = mSelf;
                if (design != null) {
                    design.request(SettingsDesign.Request.OpenAppSettings);
                    return;
                }
                return;
            case 11:
                design = mSelf;
                if (design != null) {
                    design.request(SettingsDesign.Request.OpenMessageCenter);
                    return;
                }
                return;
            case 12:
                design = mSelf;
                if (design != null) {
                    design.request(SettingsDesign.Request.OpenVersionDialog);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Rejects every variable id, so nothing can be bound through this generic setter.
        return false;
    }
}
