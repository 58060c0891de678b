/*
 * Builds a screen of three rows over one ConfigurationOverride: a switch tied to dnsEnabled, and
 * list editors for the name servers and the fallback servers. Each row writes straight into the
 * object it was given, so whoever holds that same object sees every edit at once. The rows go into
 * the binding's content area below the app bar.
 */
package com.github.kr328.clash.design

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.design.databinding.DesignSettingsOverideBinding
import com.github.kr328.clash.design.preference.ClickablePreference
import com.github.kr328.clash.design.preference.clickable
import com.github.kr328.clash.design.preference.preferenceScreen
import com.github.kr328.clash.design.preference.switch
import com.github.kr328.clash.design.util.applyFrom
import com.github.kr328.clash.design.util.bindAppBarElevation
import com.github.kr328.clash.design.util.getRoot
import io.flyer.client.R

// Edits the DNS part of an override in place; the activity saves it when the screen closes.
class OverrideSettingsDesign(
    context: Context,
    private val configuration: ConfigurationOverride,
) : Design<OverrideSettingsDesign.Request>(context) {
    enum class Request {
        ResetOverride,
    }

    private val binding = DesignSettingsOverideBinding.inflate(LayoutInflater.from(context), context.getRoot(), false)

    override val root: View
        get() = binding.root

    /**
     * A null enable reads as off; the setter only ever stores true or false.
     */
    var dnsEnabled: Boolean
        get() = configuration.dns.enable ?: false
        set(value) {
            configuration.dns.enable = value
        }

    init {
        binding.self = this
        binding.activityBarLayout.applyFrom(context)
        binding.scrollRoot.bindAppBarElevation(binding.activityBarLayout)
        val screen = preferenceScreen(context) {
            // The property reference supplies both the switch's first state and the setter it
            // calls on each toggle.
            switch(value = ::dnsEnabled, title = R.string.override_dns_enable)
            clickable(title = R.string.override_dns_name_server) {
                // The lambdas read and write the field on every call, so the summary and the
                // dialog follow the current list.
                listEditor(this, { configuration.dns.nameServer }, { configuration.dns.nameServer = it })
            }
            clickable(title = R.string.override_dns_fallback) {
                listEditor(this, { configuration.dns.fallback }, { configuration.dns.fallback = it })
            }
        }
        binding.content.addView(screen.root)
    }

    // One server per line; an empty text leaves the profile's own list.
    private fun listEditor(preference: ClickablePreference, get: () -> List<String>?, set: (List<String>?) -> Unit) {
        fun show() {
            // An empty list joins to an empty summary, which the summary setter hides; only null
            // shows the not-modified text.
            preference.summary = get()?.joinToString("\n") ?: context.getString(R.string.override_not_modified)
        }
        show()
        preference.clicked {
            val field = EditText(context).apply { setText(get()?.joinToString("\n")) }
            AlertDialog.Builder(context)
                .setTitle(preference.title)
                .setView(field)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    set(field.text.lines().map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { null })
                    // Refreshes the summary from the stored list; Cancel changes nothing.
                    show()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }
}
