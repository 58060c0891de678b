/*
 * Keeps UI choices in the app-private "ui" preferences. The smart acceleration flag reads false
 * until first set, and apply() writes it asynchronously.
 */
package com.github.kr328.clash.design.store

import android.content.Context

class UiStore(context: Context) {
    private val prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE)

    var smartAccelEnabled: Boolean
        get() = prefs.getBoolean("smart_accel_enabled", false)
        set(value) = prefs.edit().putBoolean("smart_accel_enabled", value).apply()
}
