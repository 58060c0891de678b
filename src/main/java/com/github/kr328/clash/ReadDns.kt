/*
 * Snapshots the persistent override's DNS flag, name servers and fallback as a triple, so
 * restoreDns can put them back.
 */
package com.github.kr328.clash

import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.service.remote.IClashManager

internal suspend fun IClashManager.readDns(): Triple<Boolean?, List<String>?, List<String>?> {
    val cfg = queryOverride(Clash.OverrideSlot.Persist)
    return Triple(cfg.dns.enable, cfg.dns.nameServer, cfg.dns.fallback)
}
