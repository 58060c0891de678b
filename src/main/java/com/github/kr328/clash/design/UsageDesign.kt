package com.github.kr328.clash.design

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.github.kr328.clash.UsageActivity
import com.github.kr328.clash.design.databinding.DesignSettingsUsageBinding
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

        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val inflater = LayoutInflater.from(context)
        fun header(text: String) {
            list.addView((inflater.inflate(R.layout.preference_category, list, false) as TextView).apply {
                this.text = text
                setPaddingRelative(resources.getDimensionPixelSize(R.dimen.item_header_margin), paddingTop, 0, paddingBottom)
            })
        }
        fun rows(items: List<Pair<String, String>>) {
            if (items.isEmpty()) header(context.getString(R.string.usage_empty))
            for ((name, size) in items) {
                val row = inflater.inflate(R.layout.preference_clickable, list, false)
                row.findViewById<View>(R.id.icon_view).visibility = View.GONE
                row.findViewById<TextView>(R.id.title_view).text = name
                row.findViewById<TextView>(R.id.summary_view).text = size
                list.addView(row)
            }
        }
        header(title)
        header(context.getString(R.string.usage_apps))
        rows(apps)
        header(context.getString(R.string.usage_domains))
        rows(domains)
        binding.content.addView(list)
    }
}
