/*
 * Binds the message center layout, showing either an empty-state text or the message list, and
 * pads the views from the design's surface insets plus the toolbar height. Each setter stores a
 * value, sets a dirty bit and requests a rebind. executeBindings copies and clears the mask under
 * the instance lock and applies only the branches those bits select. Bit 0x10 is a full refresh,
 * 0x2 the empty flag and 0x4 a new self, while 0x1 and 0x8 are changes reported by the observed
 * surface.
 */
package com.github.kr328.clash.design.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.BaseObservable;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.BR;
import com.github.kr328.clash.design.MessageCenterDesign;
import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActivityBarLayout;

import io.flyer.client.R;

import androidx.databinding.adapters.ViewBindingAdapter;

public final class DesignMessageCenterBindingImpl
        extends ViewDataBinding {

    public final ActivityBarLayout activityBarLayout;
    public final LinearLayout messageList;

    public MessageCenterDesign mSelf;
    public boolean mEmpty;
    public long mDirtyFlags;

    public final CoordinatorLayout mboundView0;
    public final LinearLayout mboundView1;
    public final TextView mboundView2;

    public DesignMessageCenterBindingImpl(View root) {
        // One local field is reserved for the observed surface. mapBindings fills five slots from
        // the views' layout tags, since no id table is given.
        super(null, root, 1);

        Object[] bindings = ViewDataBinding.mapBindings(null, root, 5, null, null);

        this.activityBarLayout = (ActivityBarLayout) bindings[4];
        this.messageList = (LinearLayout) bindings[3];

        // The value -1 keeps every bit set until invalidateAll below narrows the mask to the
        // full-refresh bit 0x10.
        this.mDirtyFlags = -1;
        this.activityBarLayout.setTag(null);

        this.mboundView0 = (CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);

        this.mboundView1 = (LinearLayout) bindings[1];
        this.mboundView1.setTag(null);

        this.mboundView2 = (TextView) bindings[2];
        this.mboundView2.setTag(null);

        this.messageList.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }

        boolean empty = this.mEmpty;
        MessageCenterDesign self = this.mSelf;

        int emptyVisibility = 0;
        int listVisibility = 0;
        float contentOffset = 0.0F;
        int insetStart = 0;
        int insetEnd = 0;
        int insetTop = 0;
        int insetBottom = 0;

        // 空状态与列表显隐
        if ((dirtyFlags & 0x12L) != 0L) {
            if ((dirtyFlags & 0x12L) != 0L) {
                dirtyFlags |= empty
                        ? 0x140L
                        : 0xa0L;
            }

            emptyVisibility = empty ? 0 : 8;
            listVisibility = empty ? 8 : 0;
        }

        // Surface 数据变化
        if ((dirtyFlags & 0x1dL) != 0L) {
            Surface surface = self != null ? self.surface : null;

            // Observes the current surface in slot 0, or drops the observation when the surface is
            // null.
            updateRegistration(0, surface);

            Insets insets = surface != null ? surface.getInsets() : null;

            if (insets != null) {
                insetStart = insets.start;
                insetEnd = insets.end;
                insetBottom = insets.bottom;
                insetTop = insets.top;
            }

            // The content sits below the toolbar: for example, insetTop 24 and a toolbar_height of
            // 56 px give a top padding of 80.0.
            contentOffset = insetTop + this.mboundView1.getResources()
                    .getDimension(R.dimen.toolbar_height);
        }

        // binding 应用
        if ((dirtyFlags & 0x1dL) != 0L) {
            // The activity bar takes only the top inset, the root takes the side insets, and the
            // inner column takes the toolbar offset and the bottom inset.
            ViewBindingAdapter.setPaddingTop(this.activityBarLayout, insetTop);
            ViewBindingAdapter.setPaddingStart(this.mboundView0, insetStart);
            ViewBindingAdapter.setPaddingEnd(this.mboundView0, insetEnd);
            ViewBindingAdapter.setPaddingTop(this.mboundView1, contentOffset);
            ViewBindingAdapter.setPaddingBottom(this.mboundView1, insetBottom);
        }

        if ((dirtyFlags & 0x12L) != 0L) {
            this.mboundView2.setVisibility(emptyVisibility);
            this.messageList.setVisibility(listVisibility);
        }
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0L;
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object observable, int fieldId) {
        // Only slot 0 is ever registered. Returning true makes the caller schedule a rebind, which
        // reruns the padding branch.
        if (localFieldId != 0) {
            return false;
        }

        // Surface 自身变化
        if (fieldId == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 0x1L;
            }
            return true;
        }

        // Surface.insets 变化
        if (fieldId == BR.insets) {
            synchronized (this) {
                this.mDirtyFlags |= 0x8L;
            }
            return true;
        }

        return false;
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        // Only empty can be set by id, since self has its own setter. A null value fails on
        // unboxing.
        if (variableId != BR.empty) {
            return false;
        }
        setEmpty((Boolean) variable);
        return true;
    }

    public final void setSelf(MessageCenterDesign self) {
        this.mSelf = self;
        synchronized (this) {
            // 0x4 reruns only the padding branch; unlike setEmpty, this setter sends no property
            // notification.
            this.mDirtyFlags |= 0x4L;
        }
        requestRebind();
    }

    public final void setEmpty(boolean empty) {
        this.mEmpty = empty;
        synchronized (this) {
            this.mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.empty);
        requestRebind();
    }
}
