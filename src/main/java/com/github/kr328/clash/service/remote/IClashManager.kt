/*
 * Engine operations the app calls through a Binder. IClashManagerBinder gives them transaction
 * codes 1 to 17 in the order they are declared here, so adding or reordering a method changes the
 * codes both sides use. The suspend methods run under runBlocking on the binder thread.
 */
package com.github.kr328.clash.service.remote

import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.core.model.Provider
import com.github.kr328.clash.core.model.ProviderList
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.core.model.UiConfiguration

interface IClashManager {
    fun queryTunnelState(): TunnelState
    /**
     * Returns a packed value, which the tests decode with MainActivity.unpackTrafficBytes instead
     * of reading it as plain bytes.
     */
    fun queryTrafficTotal(): Long
    fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String>
    fun queryProxyGroup(name: String, sort: ProxySort): ProxyGroup
    fun queryConfiguration(): UiConfiguration
    fun queryProviders(): ProviderList
    fun patchSelector(group: String, name: String): Boolean
    suspend fun healthCheck(name: String)
    suspend fun updateProvider(type: Provider.Type, name: String)
    fun urlTestProxy(rawLimit: Int, name: String, url: String): Long
    fun speedTestProxy(rawLimit: Int, name: String, url: String): Long
    fun speedTestProxyMulti(testUrl: String, name: String, rawLimit: Int, attempts: Int): Long
    fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride
    fun patchOverride(slot: Clash.OverrideSlot, overrideConfiguration: ConfigurationOverride)
    fun clearOverride(slot: Clash.OverrideSlot)
    fun setLogObserver(observer: ILogObserver?)
    fun setLogTap(observer: ILogObserver?)
}
