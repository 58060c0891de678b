/*
 * Helpers every design calls while building its screen. They expect the context to be an Activity,
 * and a ComponentActivity for applyFrom; any other context throws ClassCastException.
 */
package com.github.kr328.clash.design.util

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.annotation.AttrRes
import com.github.kr328.clash.design.view.ActivityBarLayout
import com.google.android.material.appbar.MaterialToolbar

fun Context.getRoot(): ViewGroup = (this as Activity).findViewById(android.R.id.content)

fun Context.resolveThemedColor(@AttrRes attr: Int): Int =
    TypedValue().also { theme.resolveAttribute(attr, it, true) }.data

fun ActivityBarLayout.applyFrom(context: Context) {
    val activity = context as ComponentActivity
    addView(MaterialToolbar(context).apply {
        title = activity.title
        setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        // Back goes through the dispatcher, so registered back callbacks get the press before the
        // default.
        setNavigationOnClickListener { activity.onBackPressedDispatcher.onBackPressed() }
    }, 0)
}

// The bar rises above the content once it has scrolled.
fun View.bindAppBarElevation(bar: ActivityBarLayout) {
    // Four density-independent pixels converted to pixels: at density 2.75 that is 11.
    val elevation = 4 * resources.displayMetrics.density
    setOnScrollChangeListener { view, _, _, _, _ ->
        bar.elevation = if (view.canScrollVertically(-1)) elevation else 0f
    }
}
