/*
 * Passes a view's click on as the source id given at construction. The view itself is dropped, so
 * one Listener can serve many views and tell them apart only by id.
 */
package com.github.kr328.clash.design.generated.callback;

import android.view.View;

// A view's click handed to its binding with the source id the binding gave it.
public final class OnClickListener implements View.OnClickListener {
    final Listener mListener;
    final int mSourceId;

    public OnClickListener(Listener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }

    @Override
    public void onClick(View callbackArg_0) {
        mListener._internalCallbackOnClick(mSourceId);
    }

    public interface Listener {
        void _internalCallbackOnClick(int sourceId);
    }
}
