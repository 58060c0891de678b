/*
 * Wraps any set of preference rows in the shared settings frame. The caller's build block fills a
 * fresh PreferenceScreen, and that screen's root goes into the binding's content area. The app
 * bar's toolbar and scroll elevation are set up before the rows are added.
 */
package com.github.kr328.clash.design

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.github.kr328.clash.design.databinding.DesignSettingsCommonBinding
import com.github.kr328.clash.design.preference.PreferenceScreen
import com.github.kr328.clash.design.preference.preferenceScreen
import com.github.kr328.clash.design.util.applyFrom
import com.github.kr328.clash.design.util.bindAppBarElevation
import com.github.kr328.clash.design.util.getRoot

// A settings screen of preference rows under the activity's title.
class SettingsCommonDesign(
    context: Context,
    build: PreferenceScreen.() -> Unit,
) : Design<SettingsCommonDesign.Request>(context) {
    enum class Request {
        /**
         * Noop is the only request, and nothing here sends it.
         */
        Noop,
    }

    private val binding = DesignSettingsCommonBinding.inflate(LayoutInflater.from(context), context.getRoot(), false)

    override val root: View
        get() = binding.root

    init {
        // The binding is given the design's surface, an observable whose insets changes notify
        // data binding.
        binding.setSurface(surface)
        binding.activityBarLayout.applyFrom(context)
        binding.scrollRoot.bindAppBarElevation(binding.activityBarLayout)
        binding.content.addView(preferenceScreen(context, build).root)
    }
}
