package com.github.kr328.clash

import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.service.remote.IClashManager
import com.github.kr328.clash.util.DnsCandidates

internal suspend fun IClashManager.restoreDns(originalDns: Triple<Boolean?, List<String>?, List<String>?>) {
    // Must match the slot readDns reads, or values land in another override.
    val overrideSlot = Clash.OverrideSlot.Persist
    val config = queryOverride(overrideSlot)
    config.dns.enable = originalDns.first
    config.dns.nameServer = originalDns.second
    config.dns.fallback = originalDns.third
    patchOverride(overrideSlot, config)
}

// Points the Persist override's DNS at the option's server alone, as SettingsActivity's
// applyDnsServer does.
internal fun IClashManager.setDnsOption(option: DnsCandidates.Option) {
    val config = queryOverride(Clash.OverrideSlot.Persist)
    config.dns.enable = true
    config.dns.nameServer = listOf(option.doh)
    config.dns.fallback = null
    patchOverride(Clash.OverrideSlot.Persist, config)
}
