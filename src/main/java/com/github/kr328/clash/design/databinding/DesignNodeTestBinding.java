/*
 * Abstract binding for the node test layout that holds its activity bar, result list and progress
 * bar, plus four bound variables with getters and setters. Each setter shown stores the value and
 * then calls invalidateAll, so every change reruns all bindings rather than one branch.
 * setProgressLabel is left to the subclass.
 */
package com.github.kr328.clash.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.github.kr328.clash.design.NodeTestDesign;
import com.github.kr328.clash.design.view.ActivityBarLayout;

import io.flyer.client.R;

public abstract class DesignNodeTestBinding
        extends ViewDataBinding {


    public final ActivityBarLayout activityBarLayout;
    public final ProgressBar testProgress;
    public final LinearLayout resultList;

    public boolean mTestRunning;
    public NodeTestDesign mSelf;
    public String mProgressLabel;
    public String mLastTimeLabel;


    public DesignNodeTestBinding(
            DataBindingComponent component,
            View root,
            ActivityBarLayout activityBarLayout,
            LinearLayout resultList,
            ProgressBar testProgress
    ) {
        // Reserves a single local field slot for observed objects.
        super(component, root, 1);

        this.activityBarLayout = activityBarLayout;
        this.resultList = resultList;
        this.testProgress = testProgress;
    }

    public abstract void setProgressLabel(String progressLabel);

    /**
     * Inflates design_node_test under root, attaching it only when attachToRoot is true, and
     * passes the view that LayoutInflater returns to DesignNodeTestBindingImpl.
     */
    public static DesignNodeTestBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return new DesignNodeTestBindingImpl(inflater.inflate(R.layout.design_node_test, root, attachToRoot));
    }

    public NodeTestDesign getSelf() {
        return mSelf;
    }

    public void setSelf(NodeTestDesign self) {
        mSelf = self;
        // invalidateAll marks every binding dirty and requests a rebind, so the new design reaches
        // the views on the next pass.
        invalidateAll();
    }

    public String getLastTimeLabel() {
        return mLastTimeLabel;
    }

    public void setLastTimeLabel(String lastTimeLabel) {
        mLastTimeLabel = lastTimeLabel;
        invalidateAll();
    }

    public boolean getTestRunning() {
        return mTestRunning;
    }

    public void setTestRunning(boolean testRunning) {
        mTestRunning = testRunning;
        invalidateAll();
    }

    public String getProgressLabel() {
        return mProgressLabel;
    }
}
