/*
 * Suspend function object that holds a log observer and registers it through the Clash manager's
 * setLogTap.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IClashManager
import com.github.kr328.clash.service.remote.ILogObserver

private class SetLogTap(private val logTap: ILogObserver) : suspend (IClashManager) -> Unit {
    override suspend fun invoke(manager: IClashManager) {
        manager.setLogTap(logTap)
    }
}
