/*
 * Selects the given best proxy in the given group through the Clash manager.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IClashManager

 class RunTestAndPickFastestPatchSelector(
     private val group: String,
     private val best: String,
 ) {
     suspend fun IClashManager.run() = patchSelector(group, best)
}
