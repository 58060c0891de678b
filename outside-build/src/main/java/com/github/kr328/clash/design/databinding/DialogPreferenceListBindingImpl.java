/*
 * Binds the preference list dialog and pads its root CoordinatorLayout by the insets of the bound
 * Surface. Surface changes arrive through onFieldChange, which sets dirty bits, and invalidateAll
 * sets its own bit and requests a rebind. executeBindings takes and clears the bits under the
 * lock. If any of the three low bits was set, it reads surface.insets and applies the four
 * paddings. A null surface or null insets gives zero padding on every side.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.BaseObservable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;

import io.flyer.client.R;

import kotlin.io.CloseableKt;

public final class DialogPreferenceListBindingImpl extends DialogPreferenceListBinding {
    public static final SparseIntArray sViewsWithIds;
    public long mDirtyFlags;
    /**
     * Root view of the layout, kept so that executeBindings can pad it. It is not part of the id
     * table.
     */
    public final CoordinatorLayout mboundView0;

    public DialogPreferenceListBindingImpl(View view) {
        this(view, ViewDataBinding.mapBindings(view, 7, null, sViewsWithIds));
    }

    // Bound views are looked up once and passed on to the super constructor.
    private DialogPreferenceListBindingImpl(View view, Object[] bindings) {
        super(null, view, (Button) bindings[5], (RecyclerView) bindings[3], (ImageView) bindings[2],
                (Button) bindings[6], (Button) bindings[4], (TextView) bindings[1]);
        // Starts with every bit set; the invalidateAll call below then overwrites this with 4.
        this.mDirtyFlags = -1;
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) bindings[0];
        this.mboundView0 = coordinatorLayout;
        // The root's tag is cleared before setRootTag below stores the binding on the view.
        coordinatorLayout.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.title_view, 1);
        sViewsWithIds.put(R.id.new_view, 2);
        sViewsWithIds.put(R.id.main_list, 3);
        sViewsWithIds.put(R.id.reset_view, 4);
        sViewsWithIds.put(R.id.cancel_view, 5);
        sViewsWithIds.put(R.id.ok_view, 6);
    }

    @Override // androidx.databinding.ViewDataBinding
    public final void executeBindings() {
        int start;
        int top;
        int bottom;
        int end;
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        Surface surface = this.mSurface;
        // Bits 1 and 2 come from Surface changes and bit 4 from invalidateAll, so masking with 7
        // is non-zero for any of them. For example, flags of 2 give 2, and the paddings are
        // refreshed.
        long surfaceDirty = dirtyFlags & 7;
        if (surfaceDirty != 0) {
            Insets insets = surface != null ? surface.insets : null;
            if (insets != null) {
                top = insets.top;
                bottom = insets.bottom;
                end = insets.end;
                start = insets.start;
            } else {
                start = 0;
                top = 0;
                bottom = 0;
                end = 0;
            }
        } else {
            start = 0;
            top = 0;
            bottom = 0;
            end = 0;
        }
        if (surfaceDirty != 0) {
            // Each inset is passed to the matching CloseableKt padding helper for the root, start
            // and end rather than left and right.
            CloseableKt.setPaddingStart(this.mboundView0, start);
            CloseableKt.setPaddingTop(this.mboundView0, top);
            CloseableKt.setPaddingEnd(this.mboundView0, end);
            CloseableKt.setPaddingBottom(this.mboundView0, bottom);
        }
    }

    @Override // androidx.databinding.ViewDataBinding
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }

    @Override // androidx.databinding.ViewDataBinding
    public final void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 4;
        }
        requestRebind();
    }

    @Override // androidx.databinding.ViewDataBinding
    public final boolean onFieldChange(int localFieldId, int fieldId, BaseObservable baseObservable) {
        // Local field 0 is the Surface; any other local field id is ignored.
        if (localFieldId != 0) {
            return false;
        }
        return onChangeSurface((Surface) baseObservable, fieldId);
    }

    private boolean onChangeSurface(Surface surface, int fieldId) {
        // Field id 0 marks the whole Surface as changed (bit 1) and field id 23 sets bit 2. Any
        // other field returns false and leaves the flags untouched.
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
            return true;
        } else if (fieldId != 23) {
            return false;
        } else {
            synchronized (this) {
                this.mDirtyFlags |= 2;
            }
            return true;
        }
    }
}
