/*
 * Lays out a usage report as one preference screen. The session title comes first as a header,
 * then an apps header with a row per app, then a domains header with a row per domain. Each pair's
 * first string becomes the row's title and its second its summary, shown as given. onRefresh is a
 * plain field so the Java binding, which gets the design as self, can reach it.
 */
package com.github.kr328.clash.design

import android.view.LayoutInflater
import android.view.View
import com.github.kr328.clash.UsageActivity
import com.github.kr328.clash.design.databinding.DesignSettingsUsageBinding
import com.github.kr328.clash.design.preference.PreferenceScreen
import com.github.kr328.clash.design.preference.category
import com.github.kr328.clash.design.preference.clickable
import com.github.kr328.clash.design.preference.preferenceScreen
import com.github.kr328.clash.design.util.applyFrom
import com.github.kr328.clash.design.util.bindAppBarElevation
import com.github.kr328.clash.design.util.getRoot
import io.flyer.client.R

// One session's traffic: a title, then the apps and the domains, each with its size and share.
class UsageDesign(
    context: UsageActivity,
    title: String,
    apps: List<Pair<String, String>>,
    domains: List<Pair<String, String>>,
    // the binding's refresh button calls it
    @JvmField val onRefresh: () -> Unit,
) : Design<UsageDesign.Request>(context) {
    enum class Request {
        Noop,
    }

    private val binding = DesignSettingsUsageBinding.inflate(LayoutInflater.from(context), context.getRoot(), false)

    override val root: View
        get() = binding.root

    init {
        binding.self = this
        binding.activityBarLayout.applyFrom(context)
        binding.scrollRoot.bindAppBarElevation(binding.activityBarLayout)

        // a row per item: its name, then its size and share
        fun PreferenceScreen.rows(items: List<Pair<String, String>>) {
            // An empty list leaves a single header saying so, and no rows.
            if (items.isEmpty()) category(R.string.usage_empty)
            for ((name, size) in items) {
                // The apps title only seeds the row, even for domains; the name replaces it at
                // once, and no click action is set.
                clickable(R.string.usage_apps) {
                    this.title = name
                    summary = size
                }
            }
        }
        val screen = preferenceScreen(context) {
            category(title)
            category(R.string.usage_apps)
            rows(apps)
            category(R.string.usage_domains)
            rows(domains)
        }
        binding.content.addView(screen.root)
    }
}
