package com.github.kr328.clash.design.util;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

public final class ViewFocusRunnable implements Runnable {
    public final int action;
    public final View view;

    public ViewFocusRunnable(View view, int action) {
        this.action = action;
        this.view = view;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                // Request focus, then show the soft keyboard after a short delay
                View view = this.view;
                view.requestFocus();
                // Delay is 300 ms on the view's own message queue.
                view.postDelayed(new ViewFocusRunnable(view, 1), 300L);
                return;
            // Any action other than 0 only shows the keyboard; with no InputMethodManager it does
            // nothing.
            default:
                View view2 = this.view;
                InputMethodManager systemService = (InputMethodManager) ContextCompat.getSystemService(view2.getContext(), InputMethodManager.class);
                if (systemService != null) {
                    systemService.showSoftInput(view2, 0);
                }
                return;
        }
    }
}
