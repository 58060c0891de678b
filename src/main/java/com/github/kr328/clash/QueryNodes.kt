package com.github.kr328.clash

import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.service.remote.IClashManager
import com.github.kr328.clash.util.LatencyCache

/**
 * Returns reachable selector-owned leaf nodes, plus the leaf currently selected under the first
 * root that resolves to one (null if none does).
 */
internal suspend fun IClashManager.queryNodes(activity: MainActivity): Pair<List<MainDesign.NodeInfo>, String?> {
    val groups = linkedMapOf<String, ProxyGroup>().apply {
        // Fetch every group, not only the walk roots, so nested groups and selector owners can be
        // looked up by name.
        for (name in queryProxyGroupNames(excludeNotSelectable = false)) {
            val group = queryProxyGroup(name, ProxySort.Default)
            this[name] = group
        }
    }

    // Find the selector-owner for every leaf so the MainActivity can
    // flip the right selector(s) when the user picks a node.
    val leafToGroups = linkedMapOf<String, MutableList<String>>()
    for ((groupName, group) in groups) {
        if (group.type != Proxy.Type.Selector) continue
        for (p in group.proxies) {
            if (p.type.group) continue
            if (activity.isLoopback(p)) continue
            if (p.type in activity.pseudoProxyTypes) continue
            leafToGroups.getOrPut(p.name) { mutableListOf() }.add(groupName)
        }
    }

    // Start from the visible groups; fall back to GLOBAL when none are listed.
    val walkRoots = queryProxyGroupNames(excludeNotSelectable = true).ifEmpty { listOf("GLOBAL") }

    // Walk every group reachable from the roots, keeping real leaves
    // (non-loopback, non-pseudo) that belong to some selector.
    val visited = LinkedHashSet<String>()
    val byName = linkedMapOf<String, MainDesign.NodeInfo>()
    fun walk(name: String) {
        // Stops on groups already seen, so shared or cyclic group references are walked once.
        if (!visited.add(name)) return
        val group = groups[name] ?: return
        for (p in group.proxies) {
            if (p.type.group) {
                walk(p.name)
                continue
            }
            if (activity.isLoopback(p)) continue
            if (p.type in activity.pseudoProxyTypes) continue
            val selectorOwners = leafToGroups[p.name] ?: continue
            // Prefer a live delay in 1..32767, then a cached one, else keep the raw delay; e.g.
            // delay 0 with cache 120 gives 120.
            val latency = p.delay.takeIf { it in 1..32767 }
                ?: LatencyCache.get(p.name)?.takeIf { it in 1..32767 }
                ?: p.delay
            // The first path reaching a leaf wins, fixing its list order and latency.
            if (byName[p.name] == null) byName[p.name] = MainDesign.NodeInfo(
                name = p.name, delayMs = latency, groups = selectorOwners.toList(),
            )
        }
    }
    for (root in walkRoots) walk(root)

    // Follow a group's current selection through nested groups down to a leaf.
    fun resolveActive(name: String): String? {
        val g = groups[name] ?: return null
        val now = g.now.takeIf { it.isNotEmpty() } ?: return null
        val target = g.proxies.firstOrNull { it.name == now } ?: return null
        return if (target.type.group) resolveActive(now) else now
    }

    val active = walkRoots.firstNotNullOfOrNull { resolveActive(it) }

    // Stable sort: latency 0 moves last because false sorts before true; the rest keep walk order.
    val sorted = byName.values.toList().sortedWith(compareBy { it.delayMs == 0 })
    return sorted to active
}
