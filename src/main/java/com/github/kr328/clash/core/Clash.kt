/*
 * Wraps the engine in one process-wide object that loads a profile, answers queries and keeps two
 * override slots. load() composes the profile text, parses it with the merged overrides and loads
 * it. It then keeps the raw text, so patchOverride and updateProvider can rebuild the same profile
 * with new overrides. initialize() must come first: before it the Persist slot has no file, so it
 * reads as empty and writes to it are dropped. Before a successful load, reload does nothing.
 */
package com.github.kr328.clash.core

import com.github.kr328.clash.core.engine.Engine
import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.core.model.LogMessage
import com.github.kr328.clash.core.model.Provider
import com.github.kr328.clash.core.model.ProviderList
import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.core.model.UiConfiguration
import java.io.File

object Clash {
    enum class OverrideSlot {
        Persist, Session,
    }

    private var home: File? = null

    // Turns a profile's text into the configuration the engine loads (the service adds its rules).
    var composer: (String) -> String = { it }
    private var source: String? = null
    private var session = ConfigurationOverride()

    fun initialize(home: File) {
        this.home = home.apply { mkdirs() }
        Engine.home = home
    }

    // Throws with the engine's reason when the file cannot be loaded.
    fun verify(file: File) {
        // Parses the raw text only, without composer or overrides, and loads nothing.
        Engine.parse(file.readText())
    }

    fun load(file: File) {
        val text = file.readText()
        Engine.load(Engine.parse(composer(text), overrides()))
        // Set only after the engine accepts the result, so a failed load leaves the previous
        // profile as the one later reloads use.
        source = text
    }

    fun start() = Engine.start()

    fun stop() = Engine.stop()

    fun queryTunnelState(): TunnelState = TunnelState(Engine.config?.mode ?: TunnelState.Mode.Rule)

    fun queryConfiguration(): UiConfiguration = UiConfiguration(queryTunnelState().mode)

    fun queryTrafficTotal(): Long = Engine.trafficTotal()

    fun queryGroupNames(excludeNotSelectable: Boolean): List<String> = Engine.groupNames(excludeNotSelectable)

    @JvmStatic
    fun queryGroup(name: String, sort: ProxySort): ProxyGroup {
        // An unknown name, or no loaded configuration, gives an empty Unknown group whose now
        // reads as "".
        val group = Engine.config?.groups?.get(name)
            ?: return ProxyGroup(Proxy.Type.Unknown, emptyList(), null)
        return ProxyGroup(group.type, group.members.map(Engine::proxyOf), Engine.now(group))
    }

    fun patchSelector(group: String, name: String): Boolean = Engine.select(group, name)

    fun urlTest(name: String, url: String, timeout: Int): Long = Engine.urlTest(name, url, timeout)

    fun speedTest(name: String, url: String, limit: Int): Long = Engine.speedTest(name, url, limit)

    fun healthCheck(group: String) {
        // Members are tested one at a time with a 5000 ms timeout, and their delays are discarded.
        Engine.config?.groups?.get(group)?.members?.forEach {
            Engine.urlTest(it, "http://www.gstatic.com/generate_204", 5000)
        }
    }

    fun queryProviders(): ProviderList = ProviderList(
        Engine.config?.providers.orEmpty().map {
            // Only the type "http" maps to Http; every other type reads as File.
            Provider(it.name, if (it.type == "http") Provider.Type.Http else Provider.Type.File, it.loadedAt, null)
        },
    )

    fun updateProvider(type: Provider.Type, name: String) = reload()

    // Reads and writes of the override file do not interleave.
    @Synchronized
    fun queryOverride(slot: OverrideSlot): ConfigurationOverride = when (slot) {
        OverrideSlot.Persist -> persistFile()?.takeIf { it.exists() }
            ?.let { ConfigurationOverride.fromJson(it.readText()) } ?: ConfigurationOverride()
        // Returns a copy made by a JSON round trip, so editing it leaves the session slot
        // unchanged until it is patched.
        OverrideSlot.Session -> ConfigurationOverride.fromJson(session.toJson())
    }

    // Patching reloads the loaded profile with the new overrides.
    @Synchronized
    fun patchOverride(slot: OverrideSlot, configuration: ConfigurationOverride) {
        when (slot) {
            OverrideSlot.Persist -> persistFile()?.writeText(configuration.toJson())
            OverrideSlot.Session -> session = configuration
        }
        reload()
    }

    /**
     * Writes an all-null override; for Persist this leaves just an empty dns object in the file,
     * which reads back as all null.
     */
    fun clearOverride(slot: OverrideSlot) = patchOverride(slot, ConfigurationOverride())

    fun subscribeLogcat(observer: (LogMessage) -> Unit): () -> Unit = Engine.subscribe(observer)

    private fun reload() {
        source?.let { Engine.load(Engine.parse(composer(it), overrides())) }
    }

    private fun persistFile(): File? = home?.let { File(it, "override.json") }

    private fun overrides(): Map<String, Any?> {
        val result = LinkedHashMap<String, Any?>()
        // Persist is applied first and the session second, so a non-null session field wins per
        // key. For example, Persist enable true with nameserver [a], plus session nameserver [b],
        // gives dns {enable true, nameserver [b]}.
        for (o in listOf(queryOverride(OverrideSlot.Persist), session)) {
            val dns = LinkedHashMap<String, Any?>((result["dns"] as? Map<String, Any?>).orEmpty())
            o.dns.enable?.let { dns["enable"] = it }
            o.dns.nameServer?.let { dns["nameserver"] = it }
            o.dns.fallback?.let { dns["fallback"] = it }
            // The dns key appears only if some slot set a DNS field.
            if (dns.isNotEmpty()) result["dns"] = dns
            o.unifiedDelay?.let { result["unified-delay"] = it }
        }
        return result
    }
}
