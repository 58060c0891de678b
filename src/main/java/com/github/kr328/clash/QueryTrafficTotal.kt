/*
 * Suspend function object returning the Clash manager's queryTrafficTotal result as a Long.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IClashManager

private class QueryTrafficTotal : suspend (IClashManager) -> Long {
    override suspend fun invoke(manager: IClashManager) = manager.queryTrafficTotal()
}
