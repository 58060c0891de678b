package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IClashManager

/**
 * Read and patch are separate calls; changes made between them are lost.
 */
fun MainActivity.applyDefaultOverride(client: IClashManager) {
    // writes the current override of slot 1 back unchanged
    client.patchOverride(1, client.queryOverride(1))
}
