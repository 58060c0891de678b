/*
 * Binds the node test screen layout to its design, a test-running flag and two labels.
 * executeBindings reads the current values and derives the button text, the progress bar's
 * visibility, the status line and the inset paddings, then writes only the views whose dirty bits
 * are set. setProgressLabel, surface changes reported through onFieldChange, and invalidateAll
 * each add bits to mDirtyFlags and request a rebind. Tapping mboundView2 sends a start-test
 * request to the design through _internalCallbackOnClick.
 */
package com.github.kr328.clash.design.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.BR;
import com.github.kr328.clash.design.Design;
import com.github.kr328.clash.design.NodeTestDesign;
import com.github.kr328.clash.design.generated.callback.OnClickListener;
import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;
import com.github.kr328.clash.design.view.ActivityBarLayout;

import io.flyer.client.R;

import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

public final class DesignNodeTestBindingImpl extends DesignNodeTestBinding implements OnClickListener.Listener {
    /**
     * resultList gets slot 7 and is passed to the superclass; no field here holds it.
     */
    public static final SparseIntArray sViewsWithIds;
    public final CoordinatorLayout mboundView0;
    public final LinearLayout mboundView1;
    public final LinearLayout mboundView2;
    public final TextView mboundView3;
    public final TextView mboundView4;
    /**
     * The only callback here, source id 1, attached to mboundView2 on a full refresh.
     */
    public final OnClickListener mCallback24;
    /**
     * Bits set from outside executeBindings: 0x1 for a whole-surface change, 0x20 for an insets
     * change, 0x10 for a new progress label, 0x40 for a full refresh. Higher bits exist only in
     * the local copy used by executeBindings.
     */
    public long mDirtyFlags;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.resultList, 7);
    }

    public DesignNodeTestBindingImpl(View view) {
        // Eight slots, indices 0 to 7, with no include table.
        this(view, ViewDataBinding.mapBindings(null, view, 8, null, sViewsWithIds));
    }

    private DesignNodeTestBindingImpl(View view, Object[] bindings) {
        super(null, view,
                (ActivityBarLayout) bindings[6],
                (LinearLayout) bindings[7],
                (ProgressBar) bindings[5]);
        // invalidateAll at the end of the constructor replaces this all-bits value with 0x40.
        this.mDirtyFlags = -1L;
        this.activityBarLayout.setTag(null);
        this.mboundView0 = (CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (LinearLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.testProgress.setTag(null);
        this.setRootTag(view);
        this.mCallback24 = new OnClickListener(this, 1);
        this.invalidateAll();
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId) {
        Design self = this.mSelf;
        if (self != null) {
            self.request(NodeTestDesign.Request.StartTest);
        }
    }

    @Override
    public final void executeBindings() {
        long valuesBitmask;
        // Taking the snapshot and clearing it under the lock keeps changes made during binding for
        // the next pass.
        synchronized (this) {
            valuesBitmask = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        String progressLabel = this.mProgressLabel;
        Design self = this.mSelf;
        boolean testRunning = this.mTestRunning;
        int start = 0;
        int top = 0;
        int end = 0;
        float headerTopPadding = 0.0F;
        int bottom = 0;
        String lastTimeLabel = this.mLastTimeLabel;
        Surface surface = null;
        // 0x65 covers 0x1, 0x4, 0x20 and 0x40, the bits that affect the surface or its insets.
        if ((valuesBitmask & 0x65L) != 0L) {
            if (self != null) {
                surface = self.surface;
            }
            // Keeps the surface observed under local id 0, so its changes arrive at onFieldChange.
            this.updateRegistration(0, surface);
            Insets insets;
            if (surface != null) {
                insets = surface.getInsets();
            } else {
                insets = null;
            }
            if (insets != null) {
                start = insets.start;
                top = insets.top;
                end = insets.end;
                bottom = insets.bottom;
            }
            // The header sits below the toolbar: a top inset of 24 plus a toolbar_height of 56
            // pixels gives 80.
            headerTopPadding = (float) top + this.mboundView1.getResources().getDimension(R.dimen.toolbar_height);
        }

        String testBtnText = null;
        int progressVisibility = 0;

        // 0x5a covers 0x2, 0x8, 0x10 and 0x40 for the status text; its subset 0x48 (0x8 and 0x40)
        // also covers the button text and the progress bar.
        if ((valuesBitmask & 0x5aL) != 0L) {

            if ((valuesBitmask & 0x48L) != 0L) {
                if (testRunning) {
                    valuesBitmask |= 0x1400L;
                } else {
                    valuesBitmask |= 0xA00L;
                }
            }


            // Chooses the label path: 0x10000 marks the running path, which uses progressLabel,
            // and 0x8000 marks the idle path, which uses lastTimeLabel. Each later block acts only
            // on its own bit.
            if ((valuesBitmask & 0x5aL) != 0L) {
                if (testRunning) {
                    valuesBitmask |= 0x10000L;
                } else {
                    valuesBitmask |= 0x8000L;
                }
            }

            if ((valuesBitmask & 0x48L) != 0L) {

                testBtnText = this.mboundView3.getResources().getString(
                        testRunning ? R.string.node_test_stop : R.string.node_test_start
                );

                boolean showProgress = testRunning;
                // For example, testRunning true gives the stop text and a VISIBLE bar, and false
                // gives the start text and GONE.
                progressVisibility = showProgress ? View.VISIBLE : View.GONE;
            }
        }

        boolean hasLastTime = false;
        // On the idle path, a null last-time label selects 0x20000 and is later replaced by
        // node_test_no_data; a non-null label selects 0x40000 and is kept.
        if ((valuesBitmask & 0x8000L) != 0L) {
            hasLastTime = lastTimeLabel != null;
            if ((valuesBitmask & 0x8000L) != 0L) {
                if (hasLastTime) {
                    valuesBitmask |= 0x40000L;
                } else {
                    valuesBitmask |= 0x20000L;
                }
            }
        }

        boolean hasProgressLabel = false;
        // On the running path, 0x100 marks a non-null progress label and 0x80 marks a null one.
        if ((valuesBitmask & 0x10000L) != 0L) {
            hasProgressLabel = progressLabel != null;
            if ((valuesBitmask & 0x10000L) != 0L) {
                if (hasProgressLabel) {
                    valuesBitmask |= 0x100L;
                } else {
                    valuesBitmask |= 0x80L;
                }
            }
        }

        if ((valuesBitmask & 0x8000L) != 0L) {
            if (!hasLastTime) {
                 lastTimeLabel = this.mboundView4.getResources().getString(R.string.node_test_no_data);
            }
        } else {
            lastTimeLabel = null;
        }

        boolean progressNotEmpty = false;
        if ((valuesBitmask & 0x100L) != 0L) {
             // True unless the label is an empty string; a null label is forced to false just
             // below.
             progressNotEmpty = !(progressLabel != null && progressLabel.isEmpty());
        }

        if ((valuesBitmask & 0x10000L) != 0L) {
            if (!hasProgressLabel) {
                progressNotEmpty = false;
            }
            if ((valuesBitmask & 0x10000L) != 0L) {
                if (progressNotEmpty) {
                    valuesBitmask |= 0x4000L;
                } else {
                    valuesBitmask |= 0x2000L;
                }
            }
        } else {
            progressNotEmpty = false;
        }
        
        // Trace: running with progressLabel "" or null shows node_test_tap_to_stop, while "3/10"
        // is shown as given.
        if ((valuesBitmask & 0x10000L) != 0L) {
             if (!progressNotEmpty) {
                 progressLabel = this.mboundView4.getResources().getString(R.string.node_test_tap_to_stop);
             }
        } else {
             progressLabel = null;
        }

        // While a test is running the progress label replaces the last-time label
        if ((valuesBitmask & 0x5aL) != 0L) {
            // When idle, lastTimeLabel keeps the value chosen on the idle path above.
            if (testRunning) {
                lastTimeLabel = progressLabel;
            }
        } else {
             lastTimeLabel = null;
        }

        if ((0x65L & valuesBitmask) != 0L) {
            ViewBindingAdapter.setPaddingTop(this.activityBarLayout, top);
            ViewBindingAdapter.setPaddingStart(this.mboundView0, start);
            ViewBindingAdapter.setPaddingEnd(this.mboundView0, end);
            // Uses the float value that includes the toolbar height.
            ViewBindingAdapter.setPaddingTop(this.mboundView1, headerTopPadding);
            ViewBindingAdapter.setPaddingBottom(this.mboundView1, bottom);
        }

        // 0x40 comes only from invalidateAll, so the listener is attached once per full refresh.
        if ((valuesBitmask & 0x40L) != 0L) {
             this.mboundView2.setOnClickListener(this.mCallback24);
        }
        if ((valuesBitmask & 0x48L) != 0L) {
            TextViewBindingAdapter.setText(this.mboundView3, testBtnText);
            this.testProgress.setVisibility(progressVisibility);
        }
        if ((valuesBitmask & 0x5aL) != 0L) {
            TextViewBindingAdapter.setText(this.mboundView4, lastTimeLabel);
        }
    }

    @Override
    public final boolean hasPendingBindings() {
        // Only this binding's own bits are checked, since it has no included bindings.
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
            return false;
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // 0x40 is in all three masks tested by executeBindings, so one bit refreshes every
            // view.
            this.mDirtyFlags = 0x40L;
        }
        this.requestRebind();
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object baseObservable, int fieldId) {
        // Only local id 0, the surface, is ever registered.
        if (localFieldId != 0) {
            return false;
        }
        if (fieldId == BR._all) {
            synchronized (this) {
                this.mDirtyFlags |= 1L;
            }
        } else if (fieldId != BR.insets) {
            return false;
        } else {
            synchronized (this) {
                this.mDirtyFlags |= 0x20L;
            }
        }
        return true;
    }

    @Override
    public final void setProgressLabel(String progressLabel) {
        this.mProgressLabel = progressLabel;
        synchronized (this) {
            // 0x10 is in 0x5a but not in 0x48, so only the status text is recomputed; the button
            // text and the progress bar are not rewritten.
            this.mDirtyFlags |= 0x10L;
        }
        this.notifyPropertyChanged(BR.progressLabel);
        this.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }
}
