/*
 * Loads every proxy group by name, then, for each name from queryProxyGroupNames(true) in order,
 * follows that group's now choice down through nested groups and returns the first non-group proxy
 * name reached, or null.
 */
package com.github.kr328.clash

import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.service.remote.IClashManager

private class ResolveCurrentProxyName : suspend (IClashManager) -> String? {
    override suspend fun invoke(manager: IClashManager): String? {
        val groupsByName = LinkedHashMap<String, ProxyGroup>()

        manager.queryProxyGroupNames(false).forEach { name ->
            groupsByName[name] = manager.queryProxyGroup(name, ProxySort.Default)
        }

        val selectorsWithCurrent = manager.queryProxyGroupNames(true).asSequence()

        return selectorsWithCurrent.mapNotNull { resolve(groupsByName, it) }.firstOrNull()
    }

    private fun resolve(map: Map<String, ProxyGroup>, name: String): String? {
        val group = map[name] ?: return null

        // A missing group, an empty now, or a now absent from the group's proxies ends the chain
        // with null; a group node recurses.
        val now = group.now.takeIf { it.isNotEmpty() } ?: return null

        val node = group.proxies.firstOrNull { it.name == now } ?: return null

        return if (node.type.group) {
            resolve(map, now)
        } else {
            now
        }
    }
}
