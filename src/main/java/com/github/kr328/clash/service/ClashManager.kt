/*
 * Implements the manager interface by calling the Clash engine directly, one call per method. It
 * keeps no state of its own except two log subscriptions. setLogObserver and setLogTap each hold
 * one subscription and its cancel function, so at most one observer and one tap listen at a time,
 * each replacing the one before.
 */
package com.github.kr328.clash.service

import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.core.model.Provider
import com.github.kr328.clash.core.model.ProviderList
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.core.model.UiConfiguration
import com.github.kr328.clash.service.remote.IClashManager
import com.github.kr328.clash.service.remote.ILogObserver

class ClashManager : IClashManager {
    private var observerCancel: (() -> Unit)? = null
    private var tapCancel: (() -> Unit)? = null

    override fun queryTunnelState(): TunnelState = Clash.queryTunnelState()

    override fun queryTrafficTotal(): Long = Clash.queryTrafficTotal()

    override fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String> =
        Clash.queryGroupNames(excludeNotSelectable)

    override fun queryProxyGroup(name: String, sort: ProxySort): ProxyGroup = Clash.queryGroup(name, sort)

    override fun queryConfiguration(): UiConfiguration = Clash.queryConfiguration()

    override fun queryProviders(): ProviderList = Clash.queryProviders()

    override fun patchSelector(group: String, name: String): Boolean = Clash.patchSelector(group, name)

    override suspend fun healthCheck(name: String) = Clash.healthCheck(name)

    override suspend fun updateProvider(type: Provider.Type, name: String) = Clash.updateProvider(type, name)

    /**
     * The arguments are reordered: the interface takes the limit first, and the engine takes it
     * last.
     */
    override fun urlTestProxy(rawLimit: Int, name: String, url: String): Long = Clash.urlTest(name, url, rawLimit)

    override fun speedTestProxy(rawLimit: Int, name: String, url: String): Long = Clash.speedTest(name, url, rawLimit)

    override fun speedTestProxyMulti(testUrl: String, name: String, rawLimit: Int, attempts: Int): Long =
        (1..attempts.coerceAtLeast(1)).maxOf { Clash.speedTest(name, testUrl, rawLimit) }

    override fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride = Clash.queryOverride(slot)

    override fun patchOverride(slot: Clash.OverrideSlot, overrideConfiguration: ConfigurationOverride) =
        Clash.patchOverride(slot, overrideConfiguration)

    override fun clearOverride(slot: Clash.OverrideSlot) = Clash.clearOverride(slot)

    override fun setLogObserver(observer: ILogObserver?) {
        // The old subscription is cancelled first; passing null only cancels.
        observerCancel?.invoke()
        observerCancel = observer?.let(::subscribe)
    }

    override fun setLogTap(observer: ILogObserver?) {
        tapCancel?.invoke()
        // Works like the observer but is kept separately, so a tap and an observer can run
        // together.
        tapCancel = observer?.let(::subscribe)
    }

    /**
     * subscribeLogcat returns the function that ends the subscription, which is stored for the
     * next replacement.
     */
    private fun subscribe(observer: ILogObserver): () -> Unit = Clash.subscribeLogcat {
        // an observer that has gone away must not stop the engine's logging
        runCatching { observer.newItem(it) }
    }
}
