/*
 * Binds the home screen layout to the main design. Each setter stores a value, sets that value's
 * bit in mDirtyFlags and requests a rebind. executeBindings later reads and clears the mask and
 * updates only the views whose bits are set. Bit 24 marks a full refresh, bits 0 and 23 come from
 * observing the design's surface, and bits 25 to 30 are branch markers added only to the local
 * copy. Three click callbacks turn taps into MainDesign requests sent to mSelf. The flag field is
 * shared between the setters and the binding pass under the instance lock.
 */
package com.github.kr328.clash.design.databinding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.BR;
import com.github.kr328.clash.design.Design;
import com.github.kr328.clash.design.MainDesign;
import com.github.kr328.clash.design.generated.callback.OnClickListener;
import com.github.kr328.clash.design.ui.Insets;
import com.github.kr328.clash.design.ui.Surface;

import io.flyer.client.R;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

public final class DesignMainBindingImpl
        extends DesignMainBinding
        implements OnClickListener.Listener {

    /**
     * View ids that mapBindings looks up directly, each paired with its slot in the views array
     * (11 to 17); the other slots are found through layout tags.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();

    /**
     * The value -1 marks every bit dirty until the constructor's invalidateAll narrows it to the
     * full-refresh bit 24.
     */
    public long mDirtyFlags = -1;

    public final CoordinatorLayout mboundView0;
    public final LinearLayout mboundView1;
    public final TextView mboundView10;
    public final ImageView mboundView2;
    public final TextView mboundView4;
    public final TextView mboundView5;
    public final TextView mboundView6;
    public final ImageView mboundView7;
    public final TextView mboundView9;

    /**
     * Click callbacks created once in the constructor; their source ids 1, 2 and 3 select the
     * request in _internalCallbackOnClick.
     */
    public final OnClickListener mCallback11;
    public final OnClickListener mCallback12;
    public final OnClickListener mCallback13;

    static {
        sViewsWithIds.put(R.id.homeContent, 11);
        sViewsWithIds.put(R.id.bannerFlag, 12);
        sViewsWithIds.put(R.id.bannerNode, 13);
        sViewsWithIds.put(R.id.homeListTitle, 14);
        sViewsWithIds.put(R.id.homeListAction, 15);
        sViewsWithIds.put(R.id.homeList, 16);
        sViewsWithIds.put(R.id.homeEmpty, 17);
    }

    public DesignMainBindingImpl(View root) {
        // mapBindings fills an 18-slot array with the root's views, using sViewsWithIds for ids
        // and layout tags for the rest.
        this(root, ViewDataBinding.mapBindings(null, root, 18, null, sViewsWithIds));
    }

    private DesignMainBindingImpl(View root, Object[] views) {
        // Slots 11 to 17 come from the id table, while slots 3 and 8 are tagged views; all of them
        // are handed to the parent constructor.
        super(null,
                root,
                (ImageView) views[12],
                (TextView) views[13],
                (LinearLayout) views[3],
                (LinearLayout) views[11],
                (TextView) views[17],
                (LinearLayout) views[16],
                (ImageView) views[15],
                (TextView) views[14],
                (LinearLayout) views[8]);

        // Each view's tag is cleared once the view has been found, and setRootTag then marks the
        // root with this binding.
        this.connectionBanner.setTag(null);

        this.mboundView0 = (CoordinatorLayout) views[0];
        this.mboundView0.setTag(null);

        this.mboundView1 = (LinearLayout) views[1];
        this.mboundView1.setTag(null);

        this.mboundView10 = (TextView) views[10];
        this.mboundView10.setTag(null);

        this.mboundView2 = (ImageView) views[2];
        this.mboundView2.setTag(null);

        this.mboundView4 = (TextView) views[4];
        this.mboundView4.setTag(null);

        this.mboundView5 = (TextView) views[5];
        this.mboundView5.setTag(null);

        this.mboundView6 = (TextView) views[6];
        this.mboundView6.setTag(null);

        this.mboundView7 = (ImageView) views[7];
        this.mboundView7.setTag(null);

        this.mboundView9 = (TextView) views[9];
        this.mboundView9.setTag(null);

        this.smartPickRow.setTag(null);

        setRootTag(root);

        // listeners
        mCallback11 = new OnClickListener(this, 1);
        mCallback12 = new OnClickListener(this, 2);
        mCallback13 = new OnClickListener(this, 3);

        // Schedules the first full pass, so every view is filled and the listeners are attached
        // once executeBindings runs.
        invalidateAll();
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId) {
        // Ids 1, 2 and 3 map to OpenSettings, ToggleStatus and TestAndPickFastest, and any other
        // id does nothing. mSelf is read into a local, so the value that passed the null check is
        // the one that receives the request.
        switch (sourceId) {
            case 1: {
                Design mSelf = this.mSelf;
                // Before mSelf is set, clicks are dropped.
                if (mSelf != null) {
                    mSelf.request(MainDesign.Request.OpenSettings);
                }
                break;
            }
            case 2: {
                Design mSelf = this.mSelf;
                if (mSelf != null) {
                    mSelf.request(MainDesign.Request.ToggleStatus);
                }
                break;
            }
            case 3: {
                Design mSelf = this.mSelf;
                if (mSelf != null) {
                    mSelf.request(MainDesign.Request.TestAndPickFastest);
                }
                break;
            }
        }
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        // The mask is copied and zeroed under the lock, so setters that run during this pass mark
        // bits for the next pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }

        // All variables are snapshotted into locals once, so every branch below sees the same
        // values.
        String bannerBig = this.mBannerBig;
        boolean connected = this.mConnected;
        Design self = this.mSelf;
        String bannerSub = this.mBannerSub;
        int testProgress = this.mTestProgress;
        String bannerStatus = this.mBannerStatus;
        boolean testRunning = this.mTestRunning;

        String testSubtitleText = null;
        String testLabelText = null;
        int insetStart = 0, insetEnd = 0, insetTop = 0, insetBottom = 0;

        // connected → status icon
        Drawable statusDrawable = null;
        // Runs on a full refresh (bit 24) or a connected change (bit 2). For example, connected
        // true adds branch bit 26 and loads ic_pause, while false adds bit 25 and loads ic_play.
        if ((dirtyFlags & ((1L << 24) | (1L << 2))) != 0L) {
            if ((dirtyFlags & ((1L << 24) | (1L << 2))) != 0L) {
                dirtyFlags |= connected
                        ? (1L << 26)
                        : (1L << 25);
            }

            statusDrawable = AppCompatResources.getDrawable(
                    connected
                            ? this.mboundView7.getContext()
                            : this.mboundView7.getContext(),
                    connected
                            ? R.drawable.ic_pause
                            : R.drawable.ic_play
            );
        }

        // surface insets
        if ((dirtyFlags & ((1L << 24) | (1L << 23) | (1L << 5) | 1L)) != 0L) {
            // Recomputed on a full refresh, a new self (bit 5) or a surface change (bit 0 for any
            // property, bit 23 for insets). With no self, surface or insets, every inset stays 0,
            // which resets the padding to zero.
            Surface surface = self != null ? self.surface : null;
            // Registers the current surface in observer slot 0 so its changes reach onFieldChange;
            // a null surface drops the previous registration.
            updateRegistration(0, surface);

            Insets insets = surface != null ? surface.getInsets() : null;
            if (insets != null) {
                insetEnd = insets.end;
                insetStart = insets.start;
                insetTop = insets.top;
                insetBottom = insets.bottom;
            }
        }

        // test label / running
        if ((dirtyFlags & ((1L << 24) | (1L << 22) | (1L << 9))) != 0L) {

            // testRunning true adds bits 28 and 30, and false adds bits 27 and 29. Of these, only
            // bit 30 decides below whether the progress text is formatted.
            if ((dirtyFlags & ((1L << 24) | (1L << 22))) != 0L) {
                dirtyFlags |= testRunning
                        ? (1L << 28)
                        : (1L << 27);
            }

            if ((dirtyFlags & ((1L << 24) | (1L << 22) | (1L << 9))) != 0L) {
                dirtyFlags |= testRunning
                        ? (1L << 30)
                        : (1L << 29);
            }

            if ((dirtyFlags & ((1L << 24) | (1L << 22))) != 0L) {
                testLabelText = this.mboundView9.getResources()
                        .getString(
                                testRunning
                                        ? R.string.test_and_pick_running
                                        : R.string.test_and_pick_title
                        );
            }

            // Example: with testRunning true, setTestProgress(40) sets bit 9, the branch above
            // adds bit 30, and the subtitle is formatted from test_and_pick_running_progress with
            // 40.
            if ((dirtyFlags & (1L << 30)) != 0L) {
                testSubtitleText = this.mboundView10.getResources()
                        .getString(
                                R.string.test_and_pick_running_progress,
                                testProgress
                        );
            }

            if ((dirtyFlags & ((1L << 24) | (1L << 22) | (1L << 9))) != 0L) {
                // When no test is running, the fixed subtitle string is used instead, so a
                // testProgress change alone still rewrites the text but shows no number.
                testSubtitleText = testRunning
                        ? testSubtitleText
                        : this.mboundView10.getResources()
                        .getString(R.string.test_and_pick_subtitle);
            }
        }

        // listeners
        if ((dirtyFlags & (1L << 24)) != 0L) {
            // Listeners are attached only on a full refresh because the three callbacks are final
            // and never change afterwards.
            this.connectionBanner.setOnClickListener(this.mCallback12);
            this.mboundView2.setOnClickListener(this.mCallback11);
            this.smartPickRow.setOnClickListener(this.mCallback13);
        }

        // padding
        if ((dirtyFlags & ((1L << 24) | (1L << 23) | (1L << 5) | 1L)) != 0L) {
            // Start and end insets pad the root layout, while top and bottom pad the inner column.
            // For example, insets with top 24 and bottom 48 give the column top padding 24 and
            // bottom padding 48.
            ViewBindingAdapter.setPaddingStart(this.mboundView0, insetStart);
            ViewBindingAdapter.setPaddingEnd(this.mboundView0, insetEnd);
            ViewBindingAdapter.setPaddingTop(this.mboundView1, insetTop);
            ViewBindingAdapter.setPaddingBottom(this.mboundView1, insetBottom);
        }

        // text bindings
        if ((dirtyFlags & ((1L << 24) | (1L << 22) | (1L << 9))) != 0L) {
            // Each text is written only when its own bit or the full-refresh bit is set, so views
            // whose values did not change keep their text.
            TextViewBindingAdapter.setText(this.mboundView10, testSubtitleText);
        }

        if ((dirtyFlags & ((1L << 24) | (1L << 13))) != 0L) {
            TextViewBindingAdapter.setText(this.mboundView4, bannerStatus);
        }

        if ((dirtyFlags & ((1L << 24) | (1L << 1))) != 0L) {
            TextViewBindingAdapter.setText(this.mboundView5, bannerBig);
        }

        if ((dirtyFlags & ((1L << 24) | (1L << 8))) != 0L) {
            TextViewBindingAdapter.setText(this.mboundView6, bannerSub);
        }

        if ((dirtyFlags & ((1L << 24) | (1L << 2))) != 0L) {
            this.mboundView7.setImageDrawable(statusDrawable);
        }

        if ((dirtyFlags & ((1L << 24) | (1L << 22))) != 0L) {
            TextViewBindingAdapter.setText(this.mboundView9, testLabelText);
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
            this.mDirtyFlags = 1L << 24;
        }
        requestRebind();
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object observable, int fieldId) {
        // Only observer slot 0 is handled, which holds the surface registered in executeBindings.
        // Returning true makes the caller schedule a rebind.
        if (localFieldId != 0) {
            return false;
        }

        if (fieldId == BR._all) { // any property of surface
            synchronized (this) {
                // Bit 0 means any surface property changed and bit 23 means the insets changed;
                // either bit reruns the padding branch.
                this.mDirtyFlags |= 1L;
            }
            return true;
        }

        if (fieldId == BR.insets) { // surface.insets
            synchronized (this) {
                this.mDirtyFlags |= (1L << 23);
            }
            return true;
        }

        return false;
    }

    // ---- setters ----

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        // Accepts five of the variables by their BR id and returns false for any other id,
        // including self and testRunning, which have typed setters only. A null value for
        // connected or testProgress fails on unboxing.
        switch (variableId) {
            case BR.bannerBig: setBannerBig((String) variable); return true;
            case BR.bannerStatus: setBannerStatus((String) variable); return true;
            case BR.bannerSub: setBannerSub((String) variable); return true;
            case BR.connected: setConnected((Boolean) variable); return true;
            case BR.testProgress: setTestProgress((Integer) variable); return true;
            default: return false;
        }
    }

    @Override
    public final void setSelf(MainDesign self) {
        // This setter sends no property notification, unlike the banner setters; bit 5 reruns only
        // the surface and padding branch.
        this.mSelf = self;
        synchronized (this) {
            this.mDirtyFlags |= (1L << 5);
        }
        requestRebind();
    }

    @Override
    public final void setBannerStatus(String s) {
        this.mBannerStatus = s;
        synchronized (this) {
            this.mDirtyFlags |= (1L << 13);
        }
        // notifyPropertyChanged informs observers of this binding, and requestRebind then
        // schedules executeBindings, which reads bit 13 to rewrite the status text.
        notifyPropertyChanged(BR.bannerStatus);
        requestRebind();
    }

    @Override
    public final void setTestRunning(boolean running) {
        this.mTestRunning = running;
        synchronized (this) {
            // Bit 22 refreshes both the test label and the subtitle.
            this.mDirtyFlags |= (1L << 22);
        }
        requestRebind();
    }

    @Override
    public final void setBannerBig(String s) {
        this.mBannerBig = s;
        synchronized (this) {
            this.mDirtyFlags |= (1L << 1);
        }
        notifyPropertyChanged(BR.bannerBig);
        requestRebind();
    }

    @Override
    public final void setBannerSub(String s) {
        this.mBannerSub = s;
        synchronized (this) {
            this.mDirtyFlags |= (1L << 8);
        }
        notifyPropertyChanged(BR.bannerSub);
        requestRebind();
    }

    @Override
    public final void setConnected(boolean connected) {
        this.mConnected = connected;
        synchronized (this) {
            this.mDirtyFlags |= (1L << 2);
        }
        notifyPropertyChanged(BR.connected);
        requestRebind();
    }

    @Override
    public final void setTestProgress(int progress) {
        this.mTestProgress = progress;
        synchronized (this) {
            // Bit 9 refreshes only the subtitle, which shows the number only while a test is
            // running.
            this.mDirtyFlags |= (1L << 9);
        }
        notifyPropertyChanged(BR.testProgress);
        requestRebind();
    }
}
