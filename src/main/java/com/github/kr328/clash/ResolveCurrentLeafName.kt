/*
 * Caches every group listed for false, then follows each group listed for true through its now
 * entry and nested groups until it reaches a proxy name that is not a group.
 */
package com.github.kr328.clash

import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.service.remote.IClashManager

/**
 * 解析当前节点名：沿可选代理组的 `now` 字段递归到叶子节点名，
 * 返回第一个能解析出的结果。
 */
suspend fun IClashManager.resolveCurrentLeafName(): String? {
    val groups = LinkedHashMap<String, ProxyGroup>()
    for (name in queryProxyGroupNames(false)) {
        groups[name] = queryProxyGroup(name, ProxySort.Default)
    }
    fun resolve(name: String): String? {
        val group = groups[name] ?: return null
        // An empty now, or a now not among the group's proxies, ends that path with null.
        val nowName = group.now.takeIf { it.isNotEmpty() } ?: return null
        val node = group.proxies.find { it.name == nowName } ?: return null
        return if (node.type.group) resolve(nowName) else nowName
    }
    return queryProxyGroupNames(true).asSequence().mapNotNull { resolve(it) }.firstOrNull()
}
