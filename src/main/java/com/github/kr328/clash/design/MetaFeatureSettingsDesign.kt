/*
 * Builds a preference screen with one unified-delay switch. Its property reads and writes the
 * override object passed in, the same instance the activity holds and saves.
 */
package com.github.kr328.clash.design

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.design.databinding.DesignSettingsMetaFeatureBinding
import com.github.kr328.clash.design.preference.preferenceScreen
import com.github.kr328.clash.design.preference.switch
import com.github.kr328.clash.design.util.applyFrom
import com.github.kr328.clash.design.util.bindAppBarElevation
import com.github.kr328.clash.design.util.getRoot
import io.flyer.client.R

// Edits the engine features of an override in place; the activity saves it when the screen closes.
class MetaFeatureSettingsDesign(
    context: Context,
    private val configuration: ConfigurationOverride,
) : Design<MetaFeatureSettingsDesign.Request>(context) {
    enum class Request {
        ResetOverride,
    }

    private val binding = DesignSettingsMetaFeatureBinding.inflate(LayoutInflater.from(context), context.getRoot(), false)

    override val root: View
        get() = binding.root

    /**
     * An unset value shows as off. Once toggled, the field holds an explicit true or false and no
     * longer defers to the profile until it is reset to null.
     */
    var unifiedDelay: Boolean
        get() = configuration.unifiedDelay ?: false
        set(value) {
            configuration.unifiedDelay = value
        }

    init {
        binding.self = this
        binding.activityBarLayout.applyFrom(context)
        binding.scrollRoot.bindAppBarElevation(binding.activityBarLayout)
        val screen = preferenceScreen(context) {
            // Bound by property reference, so the switch both reads and sets unifiedDelay above.
            switch(value = ::unifiedDelay, title = R.string.meta_unified_delay, summary = R.string.meta_unified_delay_summary)
        }
        binding.content.addView(screen.root)
    }
}
