/*
 * Sets up the engine and builds the configuration it runs. initializeClash gives the engine its
 * directory and installs composeConfiguration as the composer. The composer then rewrites each
 * loaded profile's rules from the smart-accel file and the RulesStore rules before the engine sees
 * it.
 */
package com.github.kr328.clash.service

import android.content.Context
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.design.store.UiStore
import com.github.kr328.clash.service.util.getClashDir
import com.github.kr328.clash.util.RulesStore
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import java.io.File

// Readies the engine for this app: its home and the rules every loaded profile gets.
fun initializeClash(context: Context) {
    val app = context.applicationContext
    Clash.initialize(getClashDir(app))
    // Captures the application context, not the caller's, so the composer holds no service or
    // activity.
    Clash.composer = { composeConfiguration(app, it) }
}

// The profile with smart-accel domains (DIRECT), custom rules and app rules ahead of its own
// rules; also written to effective.yaml in the clash dir.
fun composeConfiguration(context: Context, profile: String): String {
    @Suppress("UNCHECKED_CAST")
    val config = (Yaml().load<Any?>(profile) as? Map<String, Any?>)?.toMutableMap() ?: return profile
    // Rules that are not DIRECT point at the first proxy group's name, or at GLOBAL when the
    // profile has no groups.
    val proxy = ((config["proxy-groups"] as? List<*>)?.firstOrNull() as? Map<*, *>)?.get("name")?.toString() ?: "GLOBAL"
    fun target(action: RulesStore.Action) = if (action == RulesStore.Action.DIRECT) "DIRECT" else proxy

    // learned domains count only while the smart-accel switch is on
    val smart = File(getClashDir(context), "smart_direct.txt").takeIf { it.exists() && UiStore(context).smartAccelEnabled }
        ?.readLines().orEmpty()
        .map { it.trim() }.filter { it.isNotEmpty() }.map { "DOMAIN-SUFFIX,$it,DIRECT" }
    val custom = RulesStore.customRules(context).map {
        val type = when (it.kind) {
            RulesStore.Kind.KEYWORD -> "DOMAIN-KEYWORD"
            RulesStore.Kind.DOMAIN -> "DOMAIN-SUFFIX"
            // A ':' in the value marks it as IPv6.
            RulesStore.Kind.IP -> if (it.value.contains(':')) "IP-CIDR6" else "IP-CIDR"
        }
        val value = if (it.kind == RulesStore.Kind.IP && '/' !in it.value) {
            it.value + if (it.value.contains(':')) "/128" else "/32"
        } else it.value
        "$type,$value,${target(it.action)}"
    }
    val apps = RulesStore.appRules(context).map { "PROCESS-NAME,${it.pkg},${target(it.action)}" }
    // The profile's own rules keep their order after the added ones, and each entry is turned into
    // a string.
    config["rules"] = smart + custom + apps + (config["rules"] as? List<*>).orEmpty().map { it.toString() }

    val text = Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }).dump(config)
    // A failed write of the copy is ignored, and the composed text is still returned.
    runCatching { File(getClashDir(context), "effective.yaml").writeText(text) }
    return text
}
