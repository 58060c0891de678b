/*
 * Builds the smart-optimize settings screen: a switch bound to the stored smart acceleration flag,
 * one row per domain that hands that domain to onRemove, and a final row that runs onClear. The
 * preference screen is assembled once in init and attached under the binding's content view.
 * Request has only Noop, so the screen reports changes through the constructor callbacks rather
 * than through requests.
 */
package com.github.kr328.clash.design

import android.view.View
import com.github.kr328.clash.SmartOptimizeActivity
import com.github.kr328.clash.design.databinding.DesignSettingsSmartBinding
import com.github.kr328.clash.design.preference.OnChangedListener
import com.github.kr328.clash.design.preference.clickable
import com.github.kr328.clash.design.preference.preferenceScreen
import com.github.kr328.clash.design.preference.switch
import com.github.kr328.clash.design.store.UiStore
import com.github.kr328.clash.design.util.applyFrom
import com.github.kr328.clash.design.util.bindAppBarElevation
import com.github.kr328.clash.design.util.getRoot
import io.flyer.client.R

class SmartOptimizeDesign(
    context: SmartOptimizeActivity,
    domains: List<String>,
    private val onToggleChanged: (Boolean) -> Unit,
    private val onRemove: (String) -> Unit,
    onClearAll: () -> Unit,
) : Design<SmartOptimizeDesign.Request>(context) {
    enum class Request {
        Noop,
    }

    // the binding's clear button calls it
    @JvmField
    val onClear: () -> Unit = onClearAll

    private val binding: DesignSettingsSmartBinding =
        DesignSettingsSmartBinding.inflate(context.layoutInflater, context.getRoot(), false)

    override val root: View
        get() = binding.root

    init {
        binding.self = this

        binding.activityBarLayout.applyFrom(context)
        binding.scrollRoot.bindAppBarElevation(binding.activityBarLayout)

        val store = UiStore(context)

        val screen = preferenceScreen(context) {
            switch(
                value = store::smartAccelEnabled,
                title = R.string.smart_optimize,
            ) {
                // The listener reads the flag from the store when the change fires and passes that
                // stored value to onToggleChanged, rather than any value captured when the screen
                // was built.
                listener = OnChangedListener {
                    onToggleChanged(store.smartAccelEnabled)
                }
            }

            // One removable row per domain, in list order, each capturing its own name. The rows
            // reflect the list as passed in, and nothing here rebuilds them after onRemove or
            // onClear. An empty list leaves just the switch and the clear row.
            domains.forEach { domain ->
                clickable(
                    title = R.string.smart_optimize_remove,
                ) {
                    summary = domain
                    clicked {
                        onRemove(domain)
                    }
                }
            }

            // The clear row is always added after the domain rows, so it stays last, and it goes
            // through onClear, the same function the layout's clear button invokes.
            clickable(
                title = R.string.smart_optimize_clear,
            ) {
                clicked {
                    onClear()
                }
            }
        }

        // The screen is attached only after all rows are built, so it first appears with every
        // domain row and the clear row in place.
        binding.content.addView(screen.root)
    }
}
