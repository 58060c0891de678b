package com.github.kr328.clash

import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.service.remote.IClashManager

internal suspend fun IClashManager.restoreDns(originalDns: Triple<Boolean, List<String>, List<String>>) {
    // Must match the slot readDns reads, or values land in another override.
    val overrideSlot = Clash.OverrideSlot.Persist
    val config = queryOverride(overrideSlot)
    config.dns.enable = originalDns.first
    config.dns.nameServer = originalDns.second
    config.dns.fallback = originalDns.third
    patchOverride(overrideSlot, config)
}
