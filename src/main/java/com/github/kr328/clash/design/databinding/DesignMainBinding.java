/*
 * Gives typed access to the design_main layout's views and to the variables it binds. The
 * constructor stores references to nine child views, and inflate wraps the freshly inflated layout
 * in a DesignMainBindingImpl. Seven bindable fields hold the current variable values. The getters
 * read these fields directly, while the setters are abstract and left to the concrete subclass.
 */
package com.github.kr328.clash.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.MainDesign;

import io.flyer.client.R;

public abstract class DesignMainBinding extends ViewDataBinding {

    /**
     * These view references are final and captured once at construction, so they stay fixed for
     * the binding's lifetime and need no lookup on each use.
     */
    @NonNull
    public final ImageView bannerFlag;
    @NonNull
    public final TextView bannerNode;
    @NonNull
    public final LinearLayout connectionBanner;
    @NonNull
    public final LinearLayout homeContent;
    @NonNull
    public final TextView homeEmpty;
    @NonNull
    public final LinearLayout homeList;
    @NonNull
    public final ImageView homeListAction;
    @NonNull
    public final TextView homeListTitle;
    @NonNull
    public final LinearLayout smartPickRow;

    /**
     * Marked Bindable so the data-binding library can generate property identifiers for change
     * notification; values start as Java defaults (null, false, 0) until a setter runs.
     */
    @Bindable
    public String mBannerBig;

    @Bindable
    public String mBannerStatus;

    @Bindable
    public String mBannerSub;

    @Bindable
    public boolean mConnected;

    @Bindable
    public int mTestProgress;

    @Bindable
    public boolean mTestRunning;

    @Bindable
    public MainDesign mSelf;

    public DesignMainBinding(DataBindingComponent _bindingComponent, View _root
        , ImageView bannerFlag, TextView bannerNode, LinearLayout connectionBanner
        , LinearLayout homeContent, TextView homeEmpty, LinearLayout homeList, ImageView homeListAction
        , TextView homeListTitle, LinearLayout smartPickRow) {
        // The third argument tells ViewDataBinding how many observable local fields this binding
        // tracks, which here is one.
        super(_bindingComponent, _root, 1);
        this.bannerFlag = bannerFlag;
        this.bannerNode = bannerNode;
        this.connectionBanner = connectionBanner;
        this.homeContent = homeContent;
        this.homeEmpty = homeEmpty;
        this.homeList = homeList;
        this.homeListAction = homeListAction;
        this.homeListTitle = homeListTitle;
        this.smartPickRow = smartPickRow;
    }

    public static DesignMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Passing root and attachToRoot through lets the layout take the parent's layout
        // parameters; whatever inflate returns goes to the concrete subclass constructor.
        return new DesignMainBindingImpl(inflater.inflate(R.layout.design_main, root, attachToRoot));
    }

    public String getBannerBig() {
        return mBannerBig;
    }

    public String getBannerStatus() {
        return mBannerStatus;
    }

    public String getBannerSub() {
        return mBannerSub;
    }

    public boolean getConnected() {
        return mConnected;
    }

    public int getTestProgress() {
        return mTestProgress;
    }

    public boolean getTestRunning() {
        return mTestRunning;
    }

    public MainDesign getSelf() {
        return mSelf;
    }

    /**
     * Each setter is abstract, so storing the value into the field that the getters above read is
     * up to the implementation.
     */
    public abstract void setSelf(@Nullable MainDesign self);

    public abstract void setBannerStatus(@Nullable String bannerStatus);

    public abstract void setTestRunning(boolean testRunning);

    public abstract void setBannerBig(@Nullable String bannerBig);

    public abstract void setBannerSub(@Nullable String bannerSub);

    public abstract void setConnected(boolean connected);

    public abstract void setTestProgress(int testProgress);
}
