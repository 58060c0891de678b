package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.util.withClash

/**
 * After the user taps a node: patch each selector that owns it to point at
 * the chosen proxy, then refresh the view.
 */
internal suspend fun MainActivity.refreshHomeListPicked(design: MainDesign, info: MainDesign.NodeInfo) {
    withClash {
        // Every selector that lists this node is patched before the view reloads.
        info.groups.forEach { g -> patchSelector(g, info.name) }
    }
    // Update the current proxy shown on this view.
    fetchCurrentProxy(design)
    // Reload the list.
    refreshHomeList(design, false)
}
