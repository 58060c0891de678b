/*
 * Calls setLogTap with null on the given Clash manager, as a suspend function object.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IClashManager

internal class ClearLogTap : suspend (IClashManager) -> Unit {
    override suspend fun invoke(manager: IClashManager) {
        manager.setLogTap(null)
    }
}
