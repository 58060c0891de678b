/*
 * Focuses a view and then raises the soft keyboard for it in two steps. Action 0 requests focus
 * and reposts a new instance with action 1 after 300 ms, and any other action asks
 * InputMethodManager to show input.
 */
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

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // Request focus, then show the soft keyboard after a short delay
                view.requestFocus();
                view.postDelayed(new ViewFocusRunnable(view, 1), 300L);
                return;
            default:
                InputMethodManager inputMethodManager = ContextCompat.getSystemService(view.getContext(), InputMethodManager.class);
                // If the system service lookup returns null, no keyboard is shown and the runnable
                // ends quietly.
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(view, 0);
                }
                return;
        }
    }
}
