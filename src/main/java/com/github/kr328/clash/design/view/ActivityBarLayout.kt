package com.github.kr328.clash.design.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

// The bar at the top of a screen; applyFrom fills it with the activity's title and back action.
class ActivityBarLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs)
