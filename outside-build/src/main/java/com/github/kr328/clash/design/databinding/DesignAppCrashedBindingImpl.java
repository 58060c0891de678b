/*
 * Binds a crash screen, a CoordinatorLayout holding an activity bar, a scroll view and a logs
 * TextView, to a Design object. It pads those views from the window insets of the design's
 * surface. executeBindings reads self.surface.insets, registers the surface for change callbacks,
 * and applies the top, start, end and bottom insets. The scroll view's top padding adds the
 * toolbar height to the top inset so content starts below the bar. Surface changes come back
 * through onFieldChange, which sets dirty bits and so causes the next executeBindings pass.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.BaseObservable;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.Design;
import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActivityBarLayout;
import com.github.kr328.clash.design.view.ObservableScrollView;

import io.flyer.client.R;

import kotlin.io.CloseableKt;

public final class DesignAppCrashedBindingImpl extends DesignAppCrashedBinding  {

    /**
     * Only logs_view needs an id lookup, at slot 3; the other slots come from tags set on the
     * views.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.logs_view, 3);
    }
    
    
    /**
     * Bits: 0x1 means the surface object changed, 0x4 means its insets changed, and 0x8 comes from
     * invalidateAll. executeBindings tests all of them with the mask 0xf.
     */
    public long mDirtyFlags = -1L;
    
    public final CoordinatorLayout mboundView0;
    public DesignAppCrashedBindingImpl(@NonNull View root) {
        // The views must be resolved before the superclass constructor runs, so the scan is done
        // in a static helper whose result goes to the private constructor.
        this(root, mapBindings(root));
    }
    private DesignAppCrashedBindingImpl(View root, Object[] bindings) {
        // Slot order: 3 is the logs TextView, 2 the ActivityBarLayout and 1 the
        // ObservableScrollView. The superclass receives null in place of the self variable.
        super(root, (TextView) bindings[3], null, (ActivityBarLayout) bindings[2], (ObservableScrollView) bindings[1]);
        this.activityBarLayout.setTag(null);
        mboundView0 = (CoordinatorLayout) bindings[0];
        mboundView0.setTag(null);
        this.scrollRoot.setTag(null);
        this.setRootTag(root);
        invalidateAll();
    }
    private static Object[] mapBindings(View root) {
        // A four-slot array covers the root at slot 0 plus the three child views.
        return ViewDataBinding.mapBindings(root, 4, null, sViewsWithIds);
    }

    
    @Override
    public final void invalidateAll() {
        synchronized(this) {
                // Uses bit 0x8 alone; it still matches the 0xf mask, so a full rebind follows.
                mDirtyFlags = 8;
        }
        requestRebind();
    }
    
    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public final boolean onFieldChange(int fieldId, int localFieldId, @Nullable BaseObservable field) {
        // The first argument is the registration slot. Slot 0 holds the surface registered in
        // executeBindings, and any other slot is ignored.
        switch (fieldId) {
            case 0 :
                return onChangeSelfSurface((Surface) field, localFieldId);
        }
        return false;
    }
    /**
     * Here fieldId is the property that changed on the surface. 0 stands for the whole object and
     * sets 0x1, insets sets 0x4, and any other property returns false so no rebind is asked for.
     */
    private boolean onChangeSelfSurface(Surface object, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        // 23 is the field id of surface.insets
        else if (fieldId == 23) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    
    @Override
    public final void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        float surfaceToolbar = 0f;
        int surfaceInsetsEnd = 0;
        int surfaceInsetsStart = 0;
        int surfaceInsetsBottom = 0;
        int surfaceInsetsTop = 0;
        Surface surface = null;
        Insets surfaceInsets = null;
        // With a null self, surface and insets stay null and every inset stays 0. The views then
        // get zero padding, and the scroll view's top padding is only the toolbar height.
        Design self = this.mSelf;

        if ((dirtyFlags & 0xfL) != 0) {



                if (self != null) {
                    // read self.surface
                    surface = self.surface;
                }
            // Registering in slot 0 follows the current surface. It is called even when the
            // surface is null, so that a previously watched surface can be replaced.
            updateRegistration(0, surface);


                if (surface != null) {
                    // read self.surface.insets
                    surfaceInsets = surface.insets;
                }


                if (surfaceInsets != null) {
                    // read self.surface.insets.end
                    surfaceInsetsEnd = surfaceInsets.end;
                    // read self.surface.insets.bottom
                    surfaceInsetsBottom = surfaceInsets.bottom;
                    // read self.surface.insets.start
                    surfaceInsetsStart = surfaceInsets.start;
                    // read self.surface.insets.top
                    surfaceInsetsTop = surfaceInsets.top;
                }
            // read self.surface.insets.top + scrollRoot.getResources().getDimension(R.dimen.toolbar_height)
            surfaceToolbar = scrollRoot.getResources().getDimension(R.dimen.toolbar_height) + ((float) surfaceInsetsTop);
        }
        // Uses the same mask as the read block, so the padding is applied only when the values
        // above were recomputed.
        if ((dirtyFlags & 0xfL) != 0) {

            // The top inset goes on the activity bar, while the side insets go on the root so they
            // apply to the whole screen.
            CloseableKt.setPaddingTop(this.activityBarLayout, surfaceInsetsTop);
            CloseableKt.setPaddingStart(this.mboundView0, surfaceInsetsStart);
            CloseableKt.setPaddingEnd(this.mboundView0, surfaceInsetsEnd);
            CloseableKt.setPaddingTop(this.scrollRoot, surfaceToolbar);
            // The bottom inset goes on the scroll view so its last content can scroll clear of the
            // bottom edge.
            CloseableKt.setPaddingBottom(this.scrollRoot, surfaceInsetsBottom);
        }
    }
}
