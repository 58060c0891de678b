/*
 * Reports whether any group's selection resolves to a concrete proxy. It first loads every group
 * into a name-keyed map, then follows each group's current choice down through nested groups.
 */
package com.github.kr328.clash

import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.service.remote.IClashManager

fun IClashManager.hasCurrentProxy(): Boolean {
    val groups = LinkedHashMap<String, ProxyGroup>()
    for (name in queryProxyGroupNames(false)) {
        groups[name] = queryProxyGroup(name, ProxySort.Default)
    }
    // The first group that resolves returns true; an empty list yields false.
    for (gname in queryProxyGroupNames(true)) {
        if (resolve(groups, gname) != null) return true
    }
    return false
}

// Follows a group's selection through nested groups down to a concrete proxy name.
private fun resolve(groups: Map<String, ProxyGroup>, gname: String): String? {
    val g = groups[gname] ?: return null
    val now = g.now.ifEmpty { return null }
    val entry = g.proxies.firstOrNull { it.name == now } ?: return null
    return if (entry.type.group) resolve(groups, now) else now
}
