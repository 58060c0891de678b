/*
 * A Runnable posted to a view that performs one of three actions chosen by an integer code. Code 0
 * hides the view and restores its alpha. Code 1 focuses the view and schedules code 2. Any other
 * value requests the soft keyboard.
 */
package com.github.kr328.clash.design

import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat

class MainDesignRunnable(private val view: View, private val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                view.visibility = View.GONE
                view.alpha = 1f
            }
            1 -> {
                view.requestFocus()
                // The keyboard request follows 300 ms after focus, by posting this runnable again
                // with action 2.
                view.postDelayed(MainDesignRunnable(view, 2), 300)
            }
            else -> {
                // If the system service is null, nothing happens.
                val imm = ContextCompat.getSystemService(view.context, InputMethodManager::class.java)
                imm?.showSoftInput(view, 0)
            }
        }
    }
}
