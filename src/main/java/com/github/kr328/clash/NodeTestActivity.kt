/*
 * Runs latency and download-speed tests against the Clash proxy nodes and keeps the most recent
 * results in shared preferences. Node names come from the running core through withClash. A full
 * run measures every leaf node's delay with up to 16 tests at once, then speed-tests the reachable
 * ones one after another. A row tap re-tests a single node and merges it into the stored result.
 * testJob and current are shared by these paths, and each run first makes sure the core service is
 * running.
 */
package com.github.kr328.clash

import android.util.Log

import android.content.SharedPreferences

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog

import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.design.NodeTestDesign
import com.github.kr328.clash.design.ui.ToastDuration
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.util.LatencyCache
import com.github.kr328.clash.util.TrafficCounter
import com.github.kr328.clash.util.startClashService
import com.github.kr328.clash.util.withClash
import com.github.kr328.clash.util.withProfile

import io.flyer.client.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

import org.json.JSONArray
import org.json.JSONObject

class NodeTestActivity : BaseActivity<NodeTestDesign>() {
    /**
     * The job of the full or single test in progress, or null when idle; the tap handlers use it
     * to decide whether to cancel or start a run.
     */
    private var testJob: Job? = null
    private val store: SharedPreferences by lazy { getSharedPreferences("node_test", MODE_PRIVATE) }
    /**
     * Last known results, read from the "last" preference on start and replaced after each full or
     * single test.
     */
    private var current: StoredResult? = null

    override suspend fun main() {
        val design = NodeTestDesign(this)
        setContentDesign(design)

        // The stored JSON has the same layout that encodeStored writes, so the parsing keys here
        // and there must stay in sync.
        val last = store.getString("last", null)
        current = if (last == null) {
            null
        } else {
            try {
                val obj = JSONObject(last)
                val array = obj.getJSONArray("items")
                val items = (0 until array.length()).map { i ->
                    val item = array.getJSONObject(i)
                    StoredItem(item.getString("name"), item.getInt("delayMs"), item.getLong("bps"))
                }
                StoredResult(obj.getLong("timestamp"), items)
            } catch (_: Exception) {
                null
            }
        }
        applyToDesign(design)

        AlertDialog.Builder(this)
            .setTitle(R.string.node_test_warning_title)
            .setMessage(R.string.node_test_warning_message)
            .setPositiveButton(R.string.i_know, null)
            .setCancelable(true)
            .show()

        // Handles design requests and service events one at a time until the activity scope ends.
        while (isActive) {
            select<Unit> {
                events.onReceive {
                    // Events with ordinals 4..7 change the node list, so the design is refreshed
                    if (it.ordinal in 4..7) {
                        applyToDesign(design)
                    }
                }
                design.requests.onReceive {
                    when (it) {
                        NodeTestDesign.Request.StartTest -> handleStartTap(design)
                    }
                }
            }
        }
    }

    private suspend fun runTests(design: NodeTestDesign) {
        // When the core is not running it is started first, and the run is abandoned if that
        // fails.
        if (!Remote.broadcasts.clashRunning) {
            if (!autoStartFlyer(design)) return
        }
        design.setTestRunning(true, "正在收集节点…")
        // Keeps only real leaf nodes from every group, with duplicates removed, so a node shared
        // by several groups is tested once.
        val leaves = withClash {
            queryProxyGroupNames(false)
                .flatMap { queryProxyGroup(it, ProxySort.Default).proxies }
                .filter { !it.type.group && it.type !in pseudoTypes && !isLoopback(it) }
                .map { it.name }
                .distinct()
        }
        if (leaves.isEmpty()) {
            design.showToast("未找到可测试节点", ToastDuration.Long)
            return
        }
        design.setTestRunning(true, getString(R.string.node_test_progress, 0, leaves.size))

        // 先用 RowData(testing=true) 铺出整个列表,每测完一个节点再用 updateRow 刷新该行
        design.renderNodes(leaves.map { NodeTestDesign.RowData(it, 0, 0L, true) }) { row ->
            handleRowTap(design, row.name)
        }

        // These maps and the counter are written from concurrent async blocks, so they use
        // thread-safe types.
        val latencies = ConcurrentHashMap<String, Int>()
        val speeds = ConcurrentHashMap<String, Long>()
        val done = AtomicInteger(0)
        // Caps in-flight delay tests at 16; with 40 nodes, 24 of them wait for a permit.
        val sem = Semaphore(16)

        coroutineScope {
            leaves.map { name ->
                async {
                    sem.withPermit {
                        // A failed measurement is recorded as -1, so one bad node does not cancel
                        // the whole run.
                        val v = withClash {
                            try {
                                measureProxyDelay(name)
                            } catch (_: Exception) {
                                -1L
                            }
                        }.toInt()
                        LatencyCache.put(v, name)
                        TrafficCounter.add(250L)
                        latencies[name] = v
                        val n = done.incrementAndGet()
                        design.updateRow(name, v, null, false)
                        design.setTestRunning(
                            true,
                            getString(R.string.node_test_progress, n, leaves.size)
                        )
                    }
                }
            }.awaitAll()
        }

        // Only nodes with a positive delay get a speed test, which runs in sequence, one node at a
        // time.
        val toSpeed = leaves.filter { (latencies[it] ?: -1) > 0 }
        for ((idx, name) in toSpeed.withIndex()) {
            design.updateRow(name, null, null, true)
            design.setTestRunning(
                true,
                "测速 ${idx + 1}/${toSpeed.size} · $name"
            )
            val bps = trySpeedWithFallback(name)
            speeds[name] = bps
            design.updateRow(name, latencies[name], bps, false)
        }

        // 未测速的节点补 0
        for (name in leaves) {
            // Nodes without a positive delay are stored with speed 0, so every leaf has an entry
            // in the saved result.
            if ((latencies[name] ?: -1) <= 0) speeds[name] = 0L
        }

        val results = leaves.map { StoredItem(it, latencies[it] ?: -1, speeds[it] ?: 0L) }
        current = StoredResult(System.currentTimeMillis(), results)
        // The whole result replaces the previous one, so nodes that are no longer listed are
        // dropped from storage.
        store.edit().putString("last", encodeStored(current!!)).apply()
        design.setLastTimeLabel(
            getString(
                R.string.node_test_last_time,
                timeFmt.format(Date(current!!.timestamp))
            )
        )
    }

    /**
     * Re-tests one node. An exception from the delay measurement is not caught here and reaches
     * handleRowTap.
     */
    private suspend fun runSingleTest(design: NodeTestDesign, name: String) {
        if (!Remote.broadcasts.clashRunning) {
            if (!autoStartFlyer(design)) return
        }
        design.setTestRunning(true, "测试 $name")
        design.updateRow(name, null, null, true)
        val latency = withClash { measureProxyDelay(name) }.toInt()
        LatencyCache.put(latency, name)
        TrafficCounter.add(250L)
        design.updateRow(name, latency, null, false)
        var bps = 0L
        // A speed test runs only for a positive delay that is at most 32767.
        if (latency in 1..32767) {
            design.updateRow(name, null, null, true)
            design.setTestRunning(true, "测速 $name")
            bps = trySpeedWithFallback(name)
        }
        design.updateRow(name, latency, bps, false)
        val ts = System.currentTimeMillis()
        // The fresh entry replaces the node's old entry, or is appended if the node was not stored
        // yet; the other entries keep their values, but the shared timestamp moves to now.
        val existing = (current?.items ?: emptyList()).toMutableList()
        val idx = existing.indexOfFirst { it.name == name }
        val entry = StoredItem(name, latency, bps)
        if (idx >= 0) existing[idx] = entry else existing.add(entry)
        current = StoredResult(ts, existing)
        store.edit().putString("last", encodeStored(current!!)).apply()
        design.setLastTimeLabel(getString(R.string.node_test_last_time, timeFmt.format(Date(ts))))
    }

    /**
     * Redraws the list from the live node list plus the stored results, without running any test.
     */
    private suspend fun applyToDesign(design: NodeTestDesign) {
        val result = current
        // If the core cannot be queried, the list is treated as empty and the stored result is
        // shown instead.
        val leaves = try {
            withClash {
                queryProxyGroupNames(false)
                    .flatMap { queryProxyGroup(it, ProxySort.Default).proxies }
                    .filter { !it.type.group && it.type !in pseudoTypes && !isLoopback(it) }
                    .map { it.name }
                    .distinct()
            }
        } catch (_: Exception) {
            emptyList()
        }
        val byName = result?.items?.associateBy { it.name } ?: emptyMap()
        // Rows follow the live node list when there is one, with 0 for nodes that have no stored
        // value; otherwise they show the stored items; with neither, the list is empty.
        val rows = when {
            leaves.isNotEmpty() -> leaves.map { name ->
                byName[name]?.let { item ->
                    NodeTestDesign.RowData(name, item.delayMs, item.bps, false)
                } ?: NodeTestDesign.RowData(name, 0, 0L, false)
            }
            result != null -> result.items.map { item ->
                NodeTestDesign.RowData(item.name, item.delayMs, item.bps, false)
            }
            else -> emptyList()
        }
        // Passing null clears the label when no result has been stored.
        design.setLastTimeLabel(
            result?.let {
                getString(
                    R.string.node_test_last_time,
                    timeFmt.format(Date(it.timestamp))
                )
            }
        )
        design.renderNodes(rows) { row ->
            handleRowTap(design, row.name)
        }
    }

    /**
     * Formats the time label as month-day and hour:minute in the device's locale.
     */
    private val timeFmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

    /**
     * Built-in proxy types that are not real remote servers and are never tested.
     */
    internal val pseudoTypes = setOf(
        Proxy.Type.Direct, Proxy.Type.Reject, Proxy.Type.RejectDrop,
        Proxy.Type.Pass, Proxy.Type.Compatible, Proxy.Type.Dns
    )

    // 节点名称、标题或副标题中含有本地回环地址
    internal fun isLoopback(proxy: Proxy): Boolean {
        return proxy.name.contains("127.0.0.1") ||
                proxy.subtitle.contains("127.0.0.1") ||
                proxy.title.contains("127.0.0.1")
    }

    /**
     * Returns true only once the core reports it is running. It needs an imported active profile.
     */
    private suspend fun autoStartFlyer(design: NodeTestDesign): Boolean {
        val active = withProfile { queryActive() }
        if (active == null || !active.imported) {
            design.showToast("请先在主页导入并选择订阅", ToastDuration.Long)
            return false
        }
        design.showToast("已自动开启 Flyer", ToastDuration.Short)
        try {
            // A non-null intent from startClashService is the VPN permission request; after it is
            // granted, the service is started again.
            startClashService()?.let { intent ->
                val r = startActivityForResult(ActivityResultContracts.StartActivityForResult(), intent)
                if (r.resultCode != RESULT_OK) {
                    design.showToast("VPN 权限未授予", ToastDuration.Long)
                    return false
                }
                startClashService()
            }
            // Polls 40 times at 250 ms, so it waits up to about 10 seconds for the core to come
            // up.
            for (i in 0 until 40) {
                if (Remote.broadcasts.clashRunning) break
                delay(250)
            }
            if (!Remote.broadcasts.clashRunning) {
                design.showToast("启动失败,请回主页手动启动", ToastDuration.Long)
                return false
            }
        } catch (e: Exception) {
            design.showToast(e.message ?: "启动失败", ToastDuration.Long)
            return false
        }
        return true
    }

    /**
     * Returns the speed in bps from the first URL that gives a positive result, or 0 if all of
     * them fail.
     */
    private suspend fun trySpeedWithFallback(name: String): Long {
        for (url in SPEED_URLS) {
            val r = try {
                withClash { speedTest(name, url) }
            } catch (_: Exception) {
                -1L
            }
            if (r > 0L) {
                // 估算测速消耗的流量,单次最多计 80 MiB
                val used = 8000 * r / 1000L
                TrafficCounter.add(if (used > 83886080L) 83886080L else used)
                return r
            }
        }
        return 0L
    }

    companion object {
        /**
         * Tried in this order. A later URL is used only when an earlier one throws or returns no
         * positive speed.
         */
        val SPEED_URLS = listOf(
            "https://speed.cloudflare.com/__down?bytes=20971520",
            "http://cachefly.cachefly.net/10mb.test",
            "http://speedtest.tele2.net/10MB.zip"
        )

        /**
         * Writes the timestamp and one object per item with name, delayMs and bps; main parses
         * this format back.
         */
        fun encodeStored(result: StoredResult): String {
            return JSONObject().apply {
                put("timestamp", result.timestamp)
                put("items", JSONArray().apply {
                    result.items.forEach { item ->
                        put(JSONObject().apply {
                            put("name", item.name)
                            put("delayMs", item.delayMs)
                            put("bps", item.bps)
                        })
                    }
                })
            }.toString()
        }
    }

    /**
     * Toggles the full run: a tap while a test runs cancels it, and a tap while idle starts a new
     * one.
     */
    private fun handleStartTap(design: NodeTestDesign) {
        val running = testJob
        if (running != null) {
            // A tap while a test is running stops it
            running.cancel()
            testJob = null
            launch {
                design.setTestRunning(false, null)
            }
            return
        }

        // The finally block resets the progress UI and clears testJob, whether the run finishes,
        // fails or is cancelled.
        testJob = launch {
            try {
                runTests(design)
            } catch (e: Exception) {
                Log.e("ClashMetaForAndroid", "NodeTest run failed", e)
                design.showToast(e.message ?: "测试失败", ToastDuration.Long)
            } finally {
                design.setTestRunning(false, null)
                testJob = null
            }
        }
    }

    /**
     * Starts a single-node test from a row tap, replacing any test in progress.
     */
    private fun handleRowTap(design: NodeTestDesign, name: String) {
        val prev = testJob
        testJob = launch {
            // The previous test is stopped before the single test starts
            prev?.cancelAndJoin()
            try {
                runSingleTest(design, name)
            } catch (e: Exception) {
                Log.e("ClashMetaForAndroid", "NodeTest single failed", e)
                design.showToast(e.message ?: "测试失败", ToastDuration.Long)
            } finally {
                design.setTestRunning(false, null)
                testJob = null
            }
        }
    }

    /**
     * delayMs is -1 for a failed delay test, and bps is 0 when no speed was measured.
     */
    data class StoredItem(val name: String, val delayMs: Int, val bps: Long)

    data class StoredResult(val timestamp: Long, val items: List<StoredItem>)
}
