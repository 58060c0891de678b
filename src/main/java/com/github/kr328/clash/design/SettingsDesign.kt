/*
 * Shows the main settings list through its binding, which gets the design as self. Each Request
 * value names one row the screen can ask its handler to open. Under the rows, a text view shows
 * the installed version.
 */
package com.github.kr328.clash.design

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.github.kr328.clash.design.databinding.DesignSettingsBinding
import com.github.kr328.clash.design.util.applyFrom
import com.github.kr328.clash.design.util.bindAppBarElevation
import com.github.kr328.clash.design.util.getRoot
import io.flyer.client.R

class SettingsDesign(context: Context) : Design<SettingsDesign.Request>(context) {
    // the twelve rows of the screen, in the binding's source-id order
    enum class Request {
        OpenCoLong,
        OpenNodeTestPage,
        OpenSmartOptimize,
        OpenUsage,
        OpenRules,
        OpenDnsSettings,
        OpenNetworkSettings,
        OpenOverrideSettings,
        OpenMetaFeatureSettings,
        OpenAppSettings,
        OpenMessageCenter,
        OpenVersionDialog,
    }

    private val binding = DesignSettingsBinding.inflate(LayoutInflater.from(context), context.getRoot(), false)

    override val root: View
        get() = binding.root

    init {
        binding.self = this
        binding.activityBarLayout.applyFrom(context)
        binding.scrollRoot.bindAppBarElevation(binding.activityBarLayout)
        // Looking up the app's own package can throw, and versionName may be null; either way
        // version ends up null and the text falls back to "1.0".
        val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
        root.findViewById<TextView>(R.id.versionView).text = context.getString(R.string.settings_version, version ?: "1.0")
    }
}
