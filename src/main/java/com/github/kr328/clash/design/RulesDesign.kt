/*
 * Builds the rules screen as a preference list with an intro tip, a custom category and an app
 * category, each holding an add entry and then one clickable entry per row, or an empty tip when
 * there are none. Add entries pass through RulesClickAction and then RulesRunAction to onAddCustom
 * or onAddApp. Row entries call onEditCustom or onEditApp with their own row.
 */
package com.github.kr328.clash.design

import android.view.LayoutInflater
import android.view.View
import com.github.kr328.clash.RulesActivity
import com.github.kr328.clash.design.databinding.DesignRulesBinding
import com.github.kr328.clash.design.preference.*
import com.github.kr328.clash.design.util.applyFrom
import com.github.kr328.clash.design.util.bindAppBarElevation
import com.github.kr328.clash.design.util.getRoot
import io.flyer.client.R

class RulesDesign(
    context: RulesActivity,
    customRows: List<CustomRow>,
    appRows: List<AppRow>,
    val onAddCustom: () -> Unit,
    val onEditCustom: (CustomRow) -> Unit,
    val onAddApp: () -> Unit,
    val onEditApp: (AppRow) -> Unit,
) : Design<RulesDesign.Request>(context) {
    enum class Request { Noop }

    data class CustomRow(val id: String, val value: String, val detail: String)
    data class AppRow(val pkg: String, val label: CharSequence, val detail: String)

    /**
     * Inflated without attaching; the view is reached through root.
     */
    val binding: DesignRulesBinding = DesignRulesBinding
        .inflate(LayoutInflater.from(context), context.getRoot(), false)

    override val root: View
        get() = binding.root

    init {
        // Hands this design to the layout's binding variable.
        binding.self = this

        binding.activityBarLayout.applyFrom(context)

        binding.scrollRoot.bindAppBarElevation(binding.activityBarLayout)

        val screen = preferenceScreen(this@RulesDesign, context) {
            tips(R.string.rules_intro)

            // 自定义模块
            category(R.string.rules_custom_category)

            // Action 0 makes this entry call onAddCustom; the app entry below uses 1.
            clickable(
                R.string.rules_add_custom,
                R.drawable.ic_baseline_add,
                R.string.rules_add_custom_summary,
                RulesClickAction(this@RulesDesign, 0)
            )

            // An empty list shows a tip and no rows.
            if (customRows.isEmpty()) {
                tips(R.string.rules_custom_empty)
            } else {
                // The block sets title to row.value and summary to row.detail.
                customRows.forEach { row ->
                    clickable(R.string.rules_custom_category) {
                        title = row.value
                        summary = row.detail

                        // The lambda captures this row, so each entry edits only its own row.
                        clicked {
                            onEditCustom.invoke(row)
                        }
                    }
                }
            }

            // App 模块
            category(R.string.rules_app_category)

            // Trace: RulesClickAction(1) takes the else branch and gives RulesRunAction(0), which
            // calls onAddApp.
            clickable(
                R.string.rules_add_app,
                R.drawable.ic_baseline_add,
                R.string.rules_add_app_summary,
                RulesClickAction(this@RulesDesign, 1)
            )

            if (appRows.isEmpty()) {
                tips(R.string.rules_app_empty)
            } else {
                appRows.forEach { row ->
                    clickable(R.string.rules_app_category) {
                        title = row.label
                        summary = row.detail

                        clicked {
                            onEditApp.invoke(row)
                        }
                    }
                }
            }
        }

        // The screen view is added only after every entry has been built.
        binding.content.addView(screen.root)
    }
}
