/*
 * Collects the names of the proxies in all proxy groups, skipping groups, pseudoTypes and anything
 * isLoopback matches.
 */
package com.github.kr328.clash

import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.service.remote.IClashManager

suspend fun NodeTestActivity.queryLeaves(clash: IClashManager): List<String> {
    // A linked set lists a proxy found in two groups only once and keeps the order in which
    // proxies were first seen.
    val leaves = linkedSetOf<String>()
    for (groupName in clash.queryProxyGroupNames(false)) {
        for (p in clash.queryProxyGroup(groupName, ProxySort.Default).proxies) {
            if (!p.type.group && p.type !in pseudoTypes && !isLoopback(p)) {
                leaves += p.name
            }
        }
    }
    return leaves.toList()
}
