package com.github.kr328.clash

import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.service.remote.IClashManager

/**
 * Read and patch are separate calls; changes made between them are lost.
 */
fun MainActivity.applyDefaultOverride(client: IClashManager) {
    // writes the current Persist override back unchanged
    client.patchOverride(Clash.OverrideSlot.Persist, client.queryOverride(Clash.OverrideSlot.Persist))
}
