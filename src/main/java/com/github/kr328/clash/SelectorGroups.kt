/*
 * Pairs each proxy group name from queryProxyGroupNames(false) with its member proxy names in
 * ProxySort.Default order.
 */
package com.github.kr328.clash

import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.service.remote.IClashManager

/**
 * Kept members are not groups, fail isLoopback, and have types outside pseudoProxyTypes.
 */
fun MainActivity.selectorGroups(client: IClashManager): List<Pair<String, List<String>>> =
    client.queryProxyGroupNames(false).mapNotNull { groupName ->
        val nodes = client.queryProxyGroup(groupName, ProxySort.Default)
            .proxies.filter { !it.type.group && !isLoopback(it) && it.type !in pseudoProxyTypes }
        // groups without any usable node are skipped
        nodes.map { it.name }.takeIf { it.isNotEmpty() }?.let { groupName to it }
    }
