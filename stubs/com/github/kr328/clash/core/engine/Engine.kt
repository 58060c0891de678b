// Stand-in for the proxy engine, a native library in the real app (a whole engine is not rebuilt
// here). It loads the profile's YAML, keeps the groups and their selections, and measures nodes by
// real TCP connects and reads to each node's own server:port; it carries no proxy protocol.
package com.github.kr328.clash.core.engine

import com.github.kr328.clash.core.model.LogMessage
import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.core.model.TunnelState
import org.json.JSONArray
import org.json.JSONObject
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

object Engine {
    class Node(val name: String, val type: Proxy.Type, val server: String, val port: Int)
    class Group(val name: String, val type: Proxy.Type, val members: List<String>, var selected: String)
    class ProviderEntry(val name: String, val type: String, val loadedAt: Long)

    class Config(
        val raw: Map<String, Any?>,
        val nodes: Map<String, Node>,
        val groups: LinkedHashMap<String, Group>,
        val providers: List<ProviderEntry>,
    ) {
        val mode: TunnelState.Mode = when (raw["mode"]?.toString()?.lowercase()) {
            "global" -> TunnelState.Mode.Global
            "direct" -> TunnelState.Mode.Direct
            else -> TunnelState.Mode.Rule
        }

        @Suppress("UNCHECKED_CAST")
        val rules: List<String> get() = (raw["rules"] as? List<Any?>).orEmpty().map { it.toString() }

        @Suppress("UNCHECKED_CAST")
        val hosts: Map<String, String> get() = (raw["hosts"] as? Map<String, Any?>).orEmpty().mapValues { "${it.value}" }
    }

    private val listeners = CopyOnWriteArrayList<(LogMessage) -> Unit>()
    private val delays = HashMap<String, Int>()
    private val appBytes = LinkedHashMap<String, Long>()
    private val domainBytes = LinkedHashMap<String, Long>()
    private var upload = 0L
    private var download = 0L

    @Volatile
    var config: Config? = null
        private set
    var home: File? = null
    var running = false
        private set

    // overrides: top-level keys laid over the profile's, a nested mapping key by key
    fun parse(text: String, overrides: Map<String, Any?> = emptyMap()): Config {
        @Suppress("UNCHECKED_CAST")
        val raw = (Yaml().load<Any?>(text) as? Map<String, Any?>)?.toMutableMap()
            ?: throw IllegalArgumentException("configuration is not a YAML mapping")
        for ((key, value) in overrides) {
            raw[key] = if (value is Map<*, *>) (raw[key] as? Map<*, *>).orEmpty() + value else value
        }
        val nodes = LinkedHashMap<String, Node>()
        for (p in raw.list("proxies")) {
            val name = p.string("name")
            val port = p["port"]?.toString()?.toIntOrNull()
                ?: throw IllegalArgumentException("proxy $name: invalid port")
            nodes[name] = Node(name, typeOf(p.string("type")), p.string("server"), port)
        }
        val groups = LinkedHashMap<String, Group>()
        for (g in raw.list("proxy-groups")) {
            val name = g.string("name")
            val members = (g["proxies"] as? List<*>).orEmpty().map { it.toString() }
            groups[name] = Group(name, typeOf(g.string("type")), members, members.firstOrNull() ?: "")
        }
        val known = nodes.keys + groups.keys + listOf("DIRECT", "REJECT")
        for (g in groups.values) for (m in g.members) {
            if (m !in known) throw IllegalArgumentException("proxy group ${g.name}: proxy $m not found")
        }
        val all = listOf("DIRECT", "REJECT") + nodes.keys + groups.keys
        groups["GLOBAL"] = Group("GLOBAL", Proxy.Type.Selector, all, all.first())
        val providers = (raw["proxy-providers"] as? Map<*, *>).orEmpty().map { (k, v) ->
            ProviderEntry(k.toString(), ((v as? Map<*, *>)?.get("type") ?: "file").toString(), System.currentTimeMillis())
        }
        return Config(raw, nodes, groups, providers)
    }

    fun load(config: Config) {
        val previous = this.config
        // selections survive a reload when the group still lists them
        previous?.groups?.forEach { (name, g) ->
            config.groups[name]?.takeIf { g.selected in it.members }?.selected = g.selected
        }
        this.config = config
    }

    // Each start is a session of its own; the last one stays in usage_current.json until then.
    fun start() {
        synchronized(this) {
            upload = 0
            download = 0
            appBytes.clear()
            domainBytes.clear()
        }
        running = true
        writeUsage()
    }

    fun stop() {
        running = false
        writeUsage()
    }

    fun groupNames(excludeNotSelectable: Boolean): List<String> {
        val c = config ?: return emptyList()
        val names = c.groups.values.filter { it.name != "GLOBAL" }
            .filter { !excludeNotSelectable || it.type == Proxy.Type.Selector }
            .map { it.name }
        return when {
            c.mode == TunnelState.Mode.Global -> listOf("GLOBAL") + names
            excludeNotSelectable -> names
            else -> names + "GLOBAL"
        }
    }

    fun proxyOf(name: String): Proxy {
        val c = config
        val node = c?.nodes?.get(name)
        val type = when {
            name == "DIRECT" -> Proxy.Type.Direct
            name == "REJECT" -> Proxy.Type.Reject
            node != null -> node.type
            else -> c?.groups?.get(name)?.type ?: Proxy.Type.Unknown
        }
        val subtitle = node?.let { "${it.server}:${it.port}" } ?: type.name
        return Proxy(name, name, subtitle, type, synchronized(delays) { delays[name] ?: 0 })
    }

    fun now(group: Group): String = when (group.type) {
        Proxy.Type.Selector -> group.selected
        Proxy.Type.Relay -> ""
        Proxy.Type.URLTest -> synchronized(delays) {
            group.members.filter { (delays[it] ?: 0) > 0 }.minByOrNull { delays[it]!! }
        } ?: group.members.firstOrNull() ?: ""
        else -> group.members.firstOrNull { synchronized(delays) { (delays[it] ?: 0) > 0 } }
            ?: group.members.firstOrNull() ?: ""
    }

    fun select(group: String, name: String): Boolean {
        val g = config?.groups?.get(group) ?: return false
        if (g.type != Proxy.Type.Selector || name !in g.members) return false
        g.selected = name
        return true
    }

    // Milliseconds of a TCP connect to the endpoint behind name; 0 when it fails or times out.
    fun urlTest(name: String, url: String, timeoutMs: Int): Long {
        // In this stub the delay is only the TCP connect time to the node's own server and port;
        // the Clash core instead times an HTTP request to url made through the proxy, so here a
        // node with wrong credentials or a broken protocol still reports a delay.
        return dial(name, url, timeoutMs) { socket, _ -> socket.close(); 0L }?.let { (ms, _) ->
            synchronized(delays) { delays[name] = ms.toInt() }
            ms
        } ?: run {
            synchronized(delays) { delays[name] = 0 }
            0L
        }
    }

    // Bytes per second read from the endpoint behind name for up to limit milliseconds, or until
    // the stream ends; 0 on failure.
    fun speedTest(name: String, url: String, limit: Int): Long {
        val result = dial(name, url, 10_000) { socket, target ->
            val uri = URI(url)
            val request = "GET ${uri.rawPath.ifEmpty { "/" }} HTTP/1.1\r\nHost: ${uri.host}\r\nConnection: close\r\n\r\n"
            socket.getOutputStream().apply { write(request.toByteArray()); flush() }
            count(target, request.length.toLong(), 0)
            val input = socket.getInputStream()
            val buffer = ByteArray(16 * 1024)
            val started = System.nanoTime()
            var total = 0L
            while (true) {
                val left = limit - (System.nanoTime() - started) / 1_000_000
                if (left <= 0) break
                // a read waits no longer than the budget that is left
                socket.soTimeout = left.toInt()
                val n = try { input.read(buffer) } catch (e: SocketTimeoutException) { -1 }
                if (n < 0) break
                total += n
            }
            count(target, 0, total)
            val elapsedMs = maxOf(1L, (System.nanoTime() - started) / 1_000_000)
            total * 1000 / elapsedMs
        } ?: return 0L
        return result.second
    }

    // Packed as two 32-bit halves (upload, download), each a 2-bit unit (B, KiB, MiB, GiB) and a
    // 30-bit amount, hundredths for the units above bytes.
    fun trafficTotal(): Long {
        fun pack(bytes: Long): Long {
            if (bytes < (1L shl 30)) return bytes
            var unit = 1L
            var amount = bytes * 100 / 1024
            while (amount >= (1L shl 30) && unit < 3) {
                unit++
                amount /= 1024
            }
            return (unit shl 30) or amount.coerceAtMost((1L shl 30) - 1)
        }
        return synchronized(this) { (pack(upload) shl 32) or pack(download) }
    }

    fun subscribe(listener: (LogMessage) -> Unit): () -> Unit {
        listeners += listener
        return { listeners -= listener }
    }

    // Also the way a run pushes lines that stand for the traffic the engine would log.
    fun log(level: LogMessage.Level, message: String) {
        val item = LogMessage(level, message, System.currentTimeMillis())
        listeners.forEach { it(item) }
    }

    private fun <T> dial(name: String, url: String, timeoutMs: Int, block: (Socket, String) -> T): Pair<Long, T>? {
        val c = config
        val uri = runCatching { URI(url) }.getOrNull()
        val targetHost = uri?.host ?: url
        val targetPort = uri?.port?.takeIf { it > 0 } ?: if (uri?.scheme == "https") 443 else 80
        val target = "$targetHost:$targetPort"
        val chain = ArrayList<String>()
        var current = name
        while (true) {
            chain += current
            val group = c?.groups?.get(current) ?: break
            current = now(group).takeIf { it.isNotEmpty() && it !in chain } ?: break
        }
        val leaf = chain.last()
        val (host, port) = when {
            leaf == "DIRECT" -> targetHost to targetPort
            c?.nodes?.get(leaf) != null -> c.nodes.getValue(leaf).let { it.server to it.port }
            else -> {
                log(LogMessage.Level.Error, "[TCP] dial $name (match ${rule(targetHost)}) to $target error: ${leaf.lowercase()} has no endpoint")
                return null
            }
        }
        val address = c?.hosts?.get(host) ?: host
        val socket = Socket()
        return try {
            val started = System.nanoTime()
            socket.connect(InetSocketAddress(address, port), timeoutMs)
            val ms = maxOf(1L, (System.nanoTime() - started) / 1_000_000)
            socket.soTimeout = timeoutMs
            log(LogMessage.Level.Info, "[TCP] ${socket.localAddress.hostAddress}:${socket.localPort} --> $target match ${rule(targetHost)} using ${chain.joinToString("[", postfix = "]".repeat(chain.size - 1))}")
            count(targetHost, 0, 0)
            ms to socket.use { block(it, targetHost) }
        } catch (e: Exception) {
            log(LogMessage.Level.Error, "[TCP] dial $name (match ${rule(targetHost)}) to $target error: ${e.message ?: e.javaClass.simpleName}")
            null
        } finally {
            socket.close()
        }
    }

    // The first rule of the effective configuration that matches host, as the engine names it.
    fun rule(host: String): String {
        for (line in config?.rules.orEmpty()) {
            val parts = line.split(",").map { it.trim() }
            // Only DOMAIN, DOMAIN-SUFFIX, DOMAIN-KEYWORD, IP-CIDR, IP-CIDR6 and MATCH/FINAL can
            // match in this stub; other Clash rule types such as GEOIP never match here, while the
            // Clash core evaluates them.
            val matched = when (parts[0].uppercase()) {
                "DOMAIN" -> host.equals(parts[1], true)
                "DOMAIN-SUFFIX" -> host.equals(parts[1], true) || host.endsWith(".${parts[1]}", true)
                "DOMAIN-KEYWORD" -> host.contains(parts[1], true)
                "IP-CIDR", "IP-CIDR6" -> inCidr(host, parts[1])
                "MATCH", "FINAL" -> true
                else -> false
            }
            if (matched) return if (parts.size > 2 && parts[0].uppercase() !in setOf("MATCH", "FINAL")) "${parts[0]}(${parts[1]})" else parts[0]
        }
        return "Match"
    }

    private fun inCidr(host: String, cidr: String): Boolean = runCatching {
        val (network, bits) = cidr.split("/").let { it[0] to (it.getOrNull(1)?.toInt()) }
        val a = java.net.InetAddress.getByName(host).takeIf { host.any { c -> c == '.' || c == ':' } }!!.address
        val b = java.net.InetAddress.getByName(network).address
        val prefix = bits ?: (b.size * 8)
        a.size == b.size && (0 until prefix).all { i ->
            (a[i / 8].toInt() shr (7 - i % 8) and 1) == (b[i / 8].toInt() shr (7 - i % 8) and 1)
        }
    }.getOrDefault(false)

    private fun count(domain: String, up: Long, down: Long) {
        synchronized(this) {
            upload += up
            download += down
            val app = "uid:${android.os.Process.myUid()}"
            appBytes[app] = (appBytes[app] ?: 0L) + up + down
            domainBytes[domain] = (domainBytes[domain] ?: 0L) + up + down
        }
        writeUsage()
    }

    private fun writeUsage() {
        val dir = home ?: return
        val text = synchronized(this) {
            fun items(map: Map<String, Long>) = JSONArray(map.map { JSONObject().put("key", it.key).put("bytes", it.value) })
            JSONObject().put("running", running).put("apps", items(appBytes)).put("domains", items(domainBytes)).toString()
        }
        runCatching { File(dir, "usage_current.json").writeText(text) }
    }

    private fun typeOf(name: String): Proxy.Type = when (name.lowercase()) {
        "ss" -> Proxy.Type.Shadowsocks
        "ssr" -> Proxy.Type.ShadowsocksR
        "snell" -> Proxy.Type.Snell
        "socks5" -> Proxy.Type.Socks5
        "http" -> Proxy.Type.Http
        "vmess" -> Proxy.Type.Vmess
        "vless" -> Proxy.Type.Vless
        "trojan" -> Proxy.Type.Trojan
        "hysteria" -> Proxy.Type.Hysteria
        "hysteria2" -> Proxy.Type.Hysteria2
        "tuic" -> Proxy.Type.Tuic
        "wireguard" -> Proxy.Type.WireGuard
        "ssh" -> Proxy.Type.Ssh
        "direct" -> Proxy.Type.Direct
        "reject" -> Proxy.Type.Reject
        "select" -> Proxy.Type.Selector
        "url-test" -> Proxy.Type.URLTest
        "fallback" -> Proxy.Type.Fallback
        "load-balance" -> Proxy.Type.LoadBalance
        "relay" -> Proxy.Type.Relay
        else -> Proxy.Type.Unknown
    }

    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.list(key: String): List<Map<String, Any?>> =
        (this[key] as? List<Any?>).orEmpty().map {
            it as? Map<String, Any?> ?: throw IllegalArgumentException("$key: entry is not a mapping")
        }

    private fun Map<String, Any?>.string(key: String): String =
        this[key]?.toString() ?: throw IllegalArgumentException("missing $key in ${this["name"] ?: "entry"}")
}
