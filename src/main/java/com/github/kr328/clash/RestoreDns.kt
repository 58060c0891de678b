/*
 * Writes DNS settings into the persistent override slot, either back from a readDns snapshot or
 * pointed at one DoH server. Each call reads the current override, changes only its DNS fields and
 * patches it back.
 */
package com.github.kr328.clash

import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.service.remote.IClashManager
import com.github.kr328.clash.util.DnsCandidates

internal suspend fun IClashManager.restoreDns(originalDns: Triple<Boolean?, List<String>?, List<String>?>) {
    val overrideSlot = Clash.OverrideSlot.Persist
    val config = queryOverride(overrideSlot)
    // Null values in the snapshot are written back as they are, so fields that were unset before
    // become unset again.
    config.dns.enable = originalDns.first
    config.dns.nameServer = originalDns.second
    config.dns.fallback = originalDns.third
    patchOverride(overrideSlot, config)
}

// Points the persistent DNS override at the given DoH server.
internal fun IClashManager.setDnsServer(doh: String) {
    val o = queryOverride(Clash.OverrideSlot.Persist)
    o.dns.enable = true
    o.dns.nameServer = java.util.Collections.singletonList(doh)
    o.dns.fallback = null
    patchOverride(Clash.OverrideSlot.Persist, o)
}

internal fun IClashManager.setDnsOption(option: DnsCandidates.Option) = setDnsServer(option.doh)
