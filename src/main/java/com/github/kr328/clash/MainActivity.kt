/*
 * MainActivity runs the home screen: it loads state from the clash service and the profile store
 * into MainDesign, then loops forever over activity events, design requests and a one-second
 * ticker. A log observer feeds dial failures into a 30-second sliding window that can re-test the
 * current node and start a smart pick. A separate loop probes queued hosts to learn which ones are
 * faster direct. runTestAndPickFastest measures every selectable node, may cycle DNS options when
 * most are dead, speed-tests the fastest few and selects the winner in every selector group that
 * holds it. smartPickJob is shared between the ClashStart path and the watchdog so that their
 * picks do not overlap.
 */
package com.github.kr328.clash

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.github.kr328.clash.common.util.intent
import com.github.kr328.clash.common.util.setUUID
import com.github.kr328.clash.common.util.ticker
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.LogMessage
import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.design.ui.ToastDuration
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.util.DnsCandidates
import com.github.kr328.clash.util.LatencyCache
import com.github.kr328.clash.util.SmartAccel
import com.github.kr328.clash.util.TrafficCounter
import com.github.kr328.clash.util.startClashService
import com.github.kr328.clash.util.stopClashService
import com.github.kr328.clash.util.withClash
import com.github.kr328.clash.util.withProfile
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import io.flyer.client.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * The type argument makes BaseActivity's design property a MainDesign, which main() creates and
 * installs before any fetch writes into it.
 */
class MainActivity : BaseActivity<MainDesign>() {
    companion object {
        @JvmField
        val SPEED_URLS_SMART_PICK = listOf(
            "https://speed.cloudflare.com/__down?bytes=2097152",
            "http://cachefly.cachefly.net/10mb.test",
            "http://speedtest.tele2.net/1MB.zip",
        )
    }

    /**
     * The running automatic pick, if any. main() starts one on ClashStart only when this one is
     * not active, and onDialFailureDetected cancels it and replaces it with a new job.
     */
    internal var smartPickJob: Job? = null

    /**
     * Set under dialErrorsLock when the watchdog fires and cleared in its finally block, so
     * failures reported during a re-test cannot start a second re-test.
     */
    private var watchdogTriggering = false

    // Sliding window of recent dial failures, fed by the log observer in main().
    internal val recentDialErrors = ArrayDeque<Long>()
    /**
     * Guards recentDialErrors and watchdogTriggering, so each append, trim and check of the window
     * happens as one step.
     */
    internal val dialErrorsLock = Mutex()

    /**
     * A cancelled scan yields null contents and does nothing; any scanned text becomes the URL of
     * a new profile.
     */
    private val qrScannerLauncher = registerForActivityResult(ScanContract()) { result ->
        val contents = result.contents ?: return@registerForActivityResult
        launch { createUrlProfileAndOpenProperties(contents) }
    }

    // Built-in proxy types that are not real nodes.
    internal val pseudoProxyTypes = setOf(
        Proxy.Type.Direct,
        Proxy.Type.Reject,
        Proxy.Type.RejectDrop,
        Proxy.Type.Pass,
        Proxy.Type.Compatible,
        Proxy.Type.Dns,
    )

    /**
     * Order matters here: the one-time override is applied first, and the design is installed
     * before fetch and fetchTrafficQuota write into it. The loop then runs until the activity's
     * scope is cancelled.
     */
    override suspend fun main() {
        applyDefaultMetaFeatureOverridesOnce()
        val design = MainDesign(this)

        setContentDesign(design)

        fetch(design)
        fetchTrafficQuota(design)

        launch { refreshHomeList(design, false) }

        val ticker = ticker(TimeUnit.SECONDS.toMillis(1))
        // Dial failures feed the watchdog; connection lines feed smart-accel learning.
        val logTap = LogObserver(this, design)
        // A failure to install the observer is swallowed, so the screen still works, but without
        // the watchdog and without smart-accel learning.
        try {
            withClash { setLogObserver(logTap) }
        } catch (e: Exception) {
        }

        // Pairs with the registration above by clearing the observer through defer.
        defer {
            withClash { setLogObserver(null) }
        }

        // Runs alongside the event loop for as long as this scope lives, because smartAccelLoop
        // never returns on its own.
        launch { smartAccelLoop() }

        // Each iteration handles exactly one ready clause: an event, a design request or a tick.
        while (isActive) {
            select<Unit> {
                events.onReceive {
                    when (it) {
                        Event.ActivityStart,
                        Event.ServiceRecreated,
                        Event.ClashStart,
                        Event.ClashStop, Event.ProfileChanged -> {
                            // The app-side extra byte count starts again from zero whenever the
                            // service starts or stops, so the displayed total counts only the
                            // current run.
                            if (it == Event.ClashStart || it == Event.ClashStop) TrafficCounter.extraBytes.set(0)
                            fetch(design)
                            fetchTrafficQuota(design)
                            refreshHomeList(design, false)
                            // The automatic pick is tried only on ClashStart, and only if no pick
                            // is already active.
                            if (it == Event.ClashStart && smartPickJob?.isActive != true) {
                                smartPickJob = launch { maybeAutoSmartPick(design) }
                            }
                        }
                        else -> Unit
                    }
                }
                design.requests.onReceive {
                    requestHandler(this@MainActivity, design, it)
                }
                // The condition is checked on each iteration; while clash is stopped the ticker
                // clause is left out, so the loop wakes only for events and requests.
                if (Remote.broadcasts.clashRunning) {
                    ticker.onReceive {
                        fetchTraffic(design)
                        fetchCurrentProxy(design)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Android 13 (API 33) asks for POST_NOTIFICATIONS at runtime. The launcher
        // callback is a no-op; only the notification depends on the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // registerForActivityResult has to be called before the activity is started, which is
            // why it happens in onCreate right after super.
            val launcher = registerForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { _: Boolean -> }
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    override fun onProfileUpdateCompleted(uuid: UUID?) {
        super.onProfileUpdateCompleted(uuid)
        // A null uuid gives nothing to compare against the active profile, so no refresh is done.
        if (uuid == null) return
        launch {
            logProfileUpdateCompleted(uuid)
            val design = design ?: return@launch
            // Profile name and quota are refetched only when the updated profile is the active
            // one. The list is refreshed in every case because any subscription's entry may have
            // changed.
            if (withProfile { queryActive() }?.uuid == uuid) {
                fetch(design)
                fetchTrafficQuota(design)
            }
            refreshHomeList(design, false)
        }
    }

    override fun onProfileUpdateFailed(uuid: UUID?, reason: String?) {
        super.onProfileUpdateFailed(uuid, reason)
        if (uuid == null) return
        launch {
            logProfileUpdateFailed(reason, uuid)
            val design = design ?: return@launch
            if (reason != null) {
                design.showToast(reason, ToastDuration.Long)
            }
            // The quota is refetched only for the active profile; the toast above is shown for any
            // failure that has a reason.
            if (withProfile { queryActive() }?.uuid == uuid) {
                fetchTrafficQuota(design)
            }
        }
    }

    /**
     * Creates a URL profile named by the new_profile string, patches it with the same name and
     * URL, then opens PropertiesActivity for that uuid so the user can edit it.
     */
    internal suspend fun createUrlProfileAndOpenProperties(url: String) {
        val name = getString(R.string.new_profile)
        val uuid = withProfile { create(Profile.Type.Url, name, url) }
        withProfile { patch(uuid, name, url, 0) }
        startActivity(PropertiesActivity::class.intent.setUUID(uuid))
    }

    /**
     * Shows the current selection of the first proxy group, or null when there are no groups.
     */
    internal suspend fun fetchCurrentProxy(design: MainDesign) {
        val name = withClash {
            queryProxyGroupNames(false).firstOrNull()?.let { queryProxyGroup(it, ProxySort.Default).now }
        }
        design.setCurrentProxy(name)
    }

    internal suspend fun fetchTraffic(design: MainDesign) {
        val packed = withClash { queryTrafficTotal() }
        // The shown total is the service's unpacked total plus the bytes the app counts itself,
        // such as the probe traffic added through TrafficCounter.add.
        design.setForwardedBytes(unpackTrafficBytes(packed) + TrafficCounter.extraBytes.get())
    }

    // Upload and download sit in the high and low 32 bits. Each half holds a
    // 2-bit unit (B, KiB, MiB, GiB) and a 30-bit amount; the non-byte units
    // are stored in hundredths.
    internal fun unpackTrafficBytes(packed: Long): Long {
        // Worked example: a half with unit 2 and amount 150 gives 150 * 1048576 / 100 = 1572864
        // bytes, which is 1.5 MiB.
        fun scale(value: Long): Long {
            val unit = (value ushr 30) and 3L
            val amount = value and 0x3fffffffL
            return when (unit) {
                1L -> amount * 1024L / 100L
                2L -> amount * 1048576L / 100L
                3L -> amount * 1073741824L / 100L
                else -> amount
            }
        }
        // Both halves are scaled separately and summed, so the result is upload plus download in
        // bytes.
        return scale(packed ushr 32) + scale(packed and 0xffffffffL)
    }

    internal fun isLoopback(proxy: Proxy): Boolean {
        return proxy.name.contains("127.0.0.1") ||
            proxy.subtitle.contains("127.0.0.1") ||
            proxy.title.contains("127.0.0.1")
    }

    internal suspend fun maybeAutoSmartPick(design: MainDesign) {
        // Nothing is done offline. Otherwise a pick runs when the first group has no current
        // selection, or when there are no groups at all, since hasCurrent is then false.
        if (!isDeviceOnline()) return
        val hasCurrent = withClash {
            queryProxyGroupNames(false).firstOrNull()
                ?.let { queryProxyGroup(it, ProxySort.Default).now.isNotEmpty() } ?: false
        }
        if (!hasCurrent) {
            runTestAndPickFastest(design)
        }
    }

    /**
     * Returns null when there are no groups or when the first group's current selection is empty.
     */
    private suspend fun resolveCurrentLeafName(): String? = withClash {
        val group = queryProxyGroupNames(false).firstOrNull() ?: return@withClash null
        queryProxyGroup(group, ProxySort.Default).now.takeIf { it.isNotEmpty() }
    }

    // Five dial failures within 30 seconds re-test the current node and, if it
    // is dead, start a smart pick.
    internal suspend fun onDialFailureDetected(design: MainDesign) {
        // Failures while offline are discarded and the window is cleared, so they do not count
        // toward a trigger after reconnecting.
        if (!isDeviceOnline()) {
            dialErrorsLock.withLock { recentDialErrors.clear() }
            return
        }
        val now = System.currentTimeMillis()
        // Example: failures at 0, 10, 20, 25 and 29 s all lie within 30 s, so the fifth one
        // triggers. A failure at 31 s would first drop the one at 0 s, leaving only four.
        val trigger = dialErrorsLock.withLock {
            recentDialErrors.addLast(now)
            while (recentDialErrors.isNotEmpty() && recentDialErrors.first() < now - 30_000L) {
                recentDialErrors.removeFirst()
            }
            // The window is cleared on trigger, so the next trigger needs five fresh failures. No
            // trigger happens while a pick is running.
            if (recentDialErrors.size >= 5 && !watchdogTriggering && smartPickJob?.isActive != true) {
                recentDialErrors.clear()
                watchdogTriggering = true
                true
            } else {
                false
            }
        }
        if (!trigger) return

        try {
            // Returning here still runs the finally block, which clears watchdogTriggering.
            val current = resolveCurrentLeafName() ?: return
            val ms = withClash { measureProxyDelay(current) }.toInt()
            LatencyCache.put(ms, current)
            // Throughout this class a delay in 1..32767 counts as alive. Any other value,
            // including 0 or a negative one, counts as dead and leads to a switch.
            if (ms in 1..32767) return

            design.showToast(R.string.auto_switch_due_to_failure, ToastDuration.Long)
            log(getString(R.string.auto_switch_due_to_failure))
            // The new job cancels the old pick and waits for it to end before starting its own, so
            // two picks never measure at the same time.
            val previous = smartPickJob
            smartPickJob = launch {
                previous?.cancelAndJoin()
                runTestAndPickFastest(design)
            }
        } finally {
            dialErrorsLock.withLock { watchdogTriggering = false }
        }
    }

    // Probes queued hosts directly and through the proxy; hosts that are clearly
    // faster direct are learned, and the rules are reloaded at most every 3 minutes.
    internal suspend fun smartAccelLoop() {
        // lastReload starts at 0, so the first reload can happen as soon as one host has been
        // learned.
        var lastReload = 0L
        var learnedSinceReload = 0
        while (true) {
            try {
                // Each iteration waits 8 s first, so at most one host is probed every 8 s.
                delay(8000L)
                // While disabled or stopped, the pending reload count is reset. Hosts learned
                // earlier stay stored, but they no longer force a reload.
                if (!uiStore.smartAccelEnabled || !Remote.broadcasts.clashRunning) {
                    learnedSinceReload = 0
                    continue
                }
                // Takes the host off both the candidate queue and the queued set.
                val host = SmartAccel.candidates.poll()?.also { SmartAccel.queued.remove(it) }
                if (host != null) {
                    val url = "https://$host"
                    // A failed probe maps to -1, which falls outside 1..4000 and counts as not OK.
                    val directMs = runCatching { withClash { directMs(this, url) }.toInt() }.getOrDefault(-1)
                    val proxyMs = runCatching { withClash { proxyMs(this, url) }.toInt() }.getOrDefault(-1)
                    val directOk = directMs in 1..4000
                    val proxyOk = proxyMs in 1..4000
                    // Example: direct 100 ms against proxy 150 ms is not learned, since 160 is not
                    // below 150. Against proxy 200 ms it is learned. A working direct path with a
                    // failed proxy probe is always learned.
                    if (directOk && (!proxyOk || directMs + 60 < proxyMs)) {
                        // A copy is changed, and it is written back only when the host is new, so
                        // a repeat neither saves, counts nor logs.
                        val learned = SmartAccel.learned(this).toMutableSet()
                        if (learned.add(host)) {
                            SmartAccel.setLearned(this, learned)
                            learnedSinceReload++
                            log(
                                getString(
                                    R.string.smart_accel_learned_log,
                                    host,
                                    directMs,
                                    if (proxyOk) "${proxyMs}ms" else "\u00d7"
                                )
                            )
                        }
                    }
                }
                val now = System.currentTimeMillis()
                // A reload needs at least one new host and 3 minutes since the last reload.
                // Otherwise the count keeps growing and a later iteration reloads.
                if (learnedSinceReload > 0 && now - lastReload >= 180_000L) {
                    lastReload = now
                    learnedSinceReload = 0
                    runCatching { withClash { applyDefaultOverride(this) } }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the loop ends with the activity's scope. Any other
                // exception is swallowed and the loop keeps going.
                throw e
            } catch (e: Exception) {
            }
        }
    }

    internal suspend fun startClash(design: MainDesign) {
        val active = withProfile { queryActive() }

        // Without an active imported profile, the user gets a toast, and the refreshed list shows
        // the subscriptions instead of the nodes.
        if (active == null || !active.imported) {
            design.showToast(R.string.home_no_subscriptions, ToastDuration.Long)
            refreshHomeList(design, false)
            return
        }

        // A non-null result is launched as an activity, and the service is started again only when
        // it returns RESULT_OK.
        val vpnRequest = startClashService() ?: return

        try {
            val result = startActivityForResult(
                ActivityResultContracts.StartActivityForResult(),
                vpnRequest
            )
            if (result.resultCode == RESULT_OK) {
                startClashService()
            }
        } catch (e: Exception) {
            // this.design may be null here, in which case the failure passes without a toast.
            this.design?.showToast(R.string.unable_to_start_vpn, ToastDuration.Long)
        }
    }

    suspend fun applyDefaultMetaFeatureOverridesOnce() {
        val prefs = getSharedPreferences("flyer_bootstrap", MODE_PRIVATE)
        // The flag is written only after the patch succeeds, so a failed attempt is retried on the
        // next launch.
        if (prefs.getBoolean("meta_defaults_applied_v3", false)) return
        try {
            withClash {
                val persist = queryOverride(Clash.OverrideSlot.Persist)
                persist.unifiedDelay = true
                patchOverride(Clash.OverrideSlot.Persist, persist)
            }
            prefs.edit().putBoolean("meta_defaults_applied_v3", true).apply()
        } catch (e: Exception) {
        }
    }

    suspend fun fetchTrafficQuota(design: MainDesign) {
        val active = withProfile { queryActive() }
        // The quota row is cleared when there is no active imported profile or when total is not
        // positive.
        if (active == null || !active.imported || active.total <= 0L) {
            design.setTrafficQuota(null, null, 0)
            return
        }
        val total = active.total
        val consumed = active.upload + active.download
        val remainingBytes = (total - consumed).coerceAtLeast(0L)
        // percent = consumed/total — what the user has USED, not remained
        val percent = if (total > 0L) ((consumed * 100L) / total).toInt() else 0
        val expire = active.expire.takeIf { it > 0L }
        val expireText = if (expire != null) {
            // Values below 10^12 are seconds, not milliseconds.
            val ms = if (expire < 1_000_000_000_000L) expire * 1000L else expire
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(ms))
        } else null
        val remainingText = formatBytes(remainingBytes)
        design.setTrafficQuota(expireText, remainingText, percent)
    }

    fun formatBytes(b: Long): String {
        // Zero and negative sizes print as a bare 0 with no unit.
        if (b <= 0L) return "0"
        val units = listOf("B", "K", "M", "G", "T")
        var v = b.toDouble()
        var i = 0
        // Example: 1536 gives 1.5 with i = 1, shown as 1 K because B and K print as integers.
        // 1572864 gives 1.5 M, and 150 MiB gives 150 M. T is the largest unit, however big the
        // value.
        while (v >= 1024.0 && i < units.size - 1) { v /= 1024.0; i++ }
        return when {
            // String.format uses the default locale, so the decimal separator follows the device
            // settings.
            i <= 1 -> "%d %s".format(v.toInt(), units[i])
            v >= 100 -> "%d %s".format(v.toInt(), units[i])
            else -> "%.1f %s".format(v, units[i])
        }
    }

    suspend fun fetch(design: MainDesign) {
        // The running flag is read from the broadcast state, while mode and providers come from
        // the service itself.
        design.setClashRunning(Remote.broadcasts.clashRunning)

        val state = withClash { queryTunnelState() }
        val providers = withClash { queryProviders() }

        design.setMode(state.mode)
        design.setHasProviders(providers.isNotEmpty())

        // Without an active profile, activate the first imported one.
        var active = withProfile { queryActive() }
        // Side effect: fetch can change the active profile, and it sets the first imported profile
        // when none is active.
        if (active == null) {
            val firstImported = withProfile { queryAll() }.firstOrNull { it.imported }
            if (firstImported != null) {
                withProfile { setActive(firstImported) }
                active = firstImported
            }
        }
        design.setProfileName(active?.name)
    }

    /**
     * Applies the DNS option to clash and remembers it as the bootstrap choice.
     */
    suspend fun applyDns(option: DnsCandidates.Option) {
        // The option is applied to clash first, and only then is its label stored as dns_choice.
        // runTestAndPickFastest restores that stored choice when its DNS fallback fails.
        withClash { setDnsOption(option) }
        getSharedPreferences("flyer_bootstrap", MODE_PRIVATE)
            .edit().putString("dns_choice", option.label).apply()
    }

    suspend fun refreshHomeList(design: MainDesign, forceClash: Boolean) {
        // The home list has two modes. While clash is stopped it shows subscriptions with an add
        // button that opens the QR scanner; while it runs it shows nodes with a refresh button
        // that passes forceClash = true.
        if (!Remote.broadcasts.clashRunning) {
            val profiles = withProfile { querySubscriptions() }
            design.binding.homeListTitle.text = getString(R.string.home_subscription_list)
            design.binding.homeListAction.apply {
                setImageResource(R.drawable.ic_baseline_add)
                setOnClickListener { qrScannerLauncher.launch(ScanOptions()) }
            }
            design.renderSubscriptionList(
                profiles,
                getString(R.string.home_no_subscriptions),
                { info: MainDesign.SubscriptionInfo ->
                    launch {
                        withProfile { activateSubscription(info) }
                        fetch(design)
                        fetchTrafficQuota(design)
                    }
                },
                { info: MainDesign.SubscriptionInfo ->
                    launch { deleteSubscription(this@MainActivity, design, info) }
                },
            )
        } else {
            // queryNodes returns the node list together with the current selection, which
            // renderNodeList marks.
            val (nodes, current) = withClash { queryNodes(this@MainActivity) }
            design.binding.homeListTitle.text = getString(R.string.home_node_list)
            design.binding.homeListAction.apply {
                setImageResource(R.drawable.ic_baseline_refresh)
                setOnClickListener { launch { refreshHomeList(design, true) } }
            }
            design.renderNodeList(
                nodes,
                current,
                forceClash,
                getString(R.string.home_no_nodes),
                { info: MainDesign.NodeInfo ->
                    launch { refreshHomeListPicked(design, info) }
                },
                { info: MainDesign.NodeInfo -> info.measureLatency() },
            )
        }
    }

    /**
     * Measures the latency of every selectable node, falls back to other DNS
     * servers when most nodes are unreachable, speed-tests the fastest ones and
     * selects the best node in every group that contains it.
     */
    suspend fun runTestAndPickFastest(design: MainDesign) {
        // Offline there is nothing to measure, so the user gets a toast and the test state is left
        // untouched.
        if (!isDeviceOnline()) {
            design.showToast(R.string.test_and_pick_no_network, ToastDuration.Long)
            return
        }

        // From here on, the finally block at the end always clears the running state and refreshes
        // the list, on early returns and on cancellation too.
        design.setTestRunning(true, null)
        // Estimated bytes spent on probing, added to the traffic counter at the end.
        var totalBytes = 0L

        try {
            // Only Selector groups can be patched, so other group types are skipped. Pseudo types
            // and loopback nodes are dropped from each group's list.
            val groups = withClash {
                queryProxyGroupNames(false).mapNotNull { name ->
                    val group = queryProxyGroup(name, ProxySort.Default)
                    if (group.type != Proxy.Type.Selector) return@mapNotNull null
                    name to group.proxies
                        .filter { it.type !in pseudoProxyTypes && !isLoopback(it) }
                        .map { it.name }
                }
            }
            if (groups.isEmpty()) {
                design.showToast(R.string.test_and_pick_no_proxies, ToastDuration.Long)
                return
            }

            // Union of all proxy names across all groups.
            val allProxies = groups.flatMap { it.second }.distinct()
            // The map is written by parallel coroutines. The semaphore allows at most 16 delay
            // probes at once.
            val latencies = ConcurrentHashMap<String, Int>()
            val done = AtomicInteger(0)
            val total = allProxies.size
            val semaphore = Semaphore(16)

            // A node missing from the map counts as -1, which means dead.
            fun aliveCount(): Int = allProxies.count { (latencies[it] ?: -1) in 1..32767 }

            // Used only for the DNS retries; it updates neither LatencyCache nor the progress, and
            // a failed probe keeps the node's earlier value.
            suspend fun runLatencyOn(targets: List<String>) {
                val limit = Semaphore(16)
                coroutineScope {
                    targets.forEach { name ->
                        launch {
                            limit.withPermit {
                                try {
                                    latencies[name] = withClash { measureProxyDelay(name) }.toInt()
                                } catch (e: Exception) {
                                }
                            }
                        }
                    }
                }
            }

            // Reuse cached latencies; only the rest is measured.
            val pending = ArrayList<String>()
            // Cached live delays are reused, so only nodes without one are probed.
            for (name in allProxies) {
                val cached = LatencyCache.get(name)
                if (cached != null && cached in 1..32767) {
                    latencies[name] = cached
                } else {
                    pending.add(name)
                }
            }
            val cachedCount = allProxies.size - pending.size
            done.addAndGet(cachedCount)
            if (cachedCount > 0) {
                design.setTestRunning(true, getString(R.string.test_and_pick_status_latency, cachedCount, total))
                // Latency fills progress 0..50. Example: 10 of 40 nodes cached gives 10 * 50 / 40
                // = 12.
                design.setTestProgress(cachedCount * 50 / total)
            }

            coroutineScope {
                pending.forEach { name ->
                    launch {
                        semaphore.withPermit {
                            try {
                                val ms = withClash { measureProxyDelay(name) }.toInt()
                                latencies[name] = ms
                                LatencyCache.put(ms, name)
                            } catch (e: Exception) {
                            }
                        }
                        // done is incremented even when the probe fails, so progress still reaches
                        // 50.
                        val n = done.incrementAndGet()
                        design.setTestRunning(
                            true,
                            design.context.getString(R.string.test_and_pick_status_latency, n, total)
                        )
                        // Latency fills 0..50 of the row's percentage, as latencyTestTask does.
                        design.setTestProgress(n * 50 / total)
                    }
                }
            }
            // Each probed node is estimated at 250 bytes.
            totalBytes += pending.size * 250L

            // Most nodes unreachable: try other DNS servers, restore the original if none helps.
            val count = allProxies.size
            // Example: with 20 nodes and 5 alive, 5 * 100 / 20 = 25, which is below 30, so the DNS
            // fallback runs. With fewer than 5 nodes it is never tried.
            if (count >= 5 && aliveCount() * 100 / count < 30 && isDeviceOnline()) {
                val prefs = getSharedPreferences("flyer_bootstrap", MODE_PRIVATE)
                val previousChoice = prefs.getString("dns_choice", null)
                val originalDns = withClash { readDns() }
                var recovered = false
                try {
                    // At most the first four DNS candidates are tried. Each one gets 2.5 s to take
                    // effect before the dead nodes are probed again.
                    for (option in DnsCandidates.ALL.take(4)) {
                        if (!isDeviceOnline()) break
                        applyDns(option)
                        design.setTestRunning(true, getString(R.string.dns_trying, option.label))
                        delay(2500L)
                        // Only nodes that are still dead are probed again; live values from
                        // earlier rounds are kept.
                        val retry = allProxies.filter { (latencies[it] ?: -1) !in 1..32767 }
                        runLatencyOn(retry)
                        totalBytes += retry.size * 250L
                        val alive = aliveCount()
                        log(getString(R.string.dns_try_result, option.label, alive, count))
                        // The loop stops at the first option that reaches 30 % alive, and that
                        // option stays applied and stored through applyDns.
                        if (alive * 100 / count >= 30) {
                            design.showToast(getString(R.string.dns_auto_picked, option.label), ToastDuration.Long)
                            recovered = true
                            break
                        }
                    }
                } finally {
                    // If no option reached 30% alive, or the pick was cancelled mid-way, the DNS
                    // override in effect before the loop is restored, along with the stored choice,
                    // or its absence.
                    if (!recovered) withContext(NonCancellable) {
                        withClash { restoreDns(originalDns) }
                        val editor = prefs.edit()
                        if (previousChoice != null) {
                            editor.putString("dns_choice", previousChoice)
                        } else {
                            editor.remove("dns_choice")
                        }
                        editor.apply()
                    }
                }
            }

            // Nodes missing from the map or dead are dropped. The remaining nodes are sorted by
            // delay and at most the six lowest are speed-tested.
            val candidates = allProxies
                .filter { (latencies[it] ?: -1) in 1..32767 }
                .sortedBy { latencies[it] }
                .take(6)

            // Only two speed tests run at once, and a failed test leaves the node out of the map.
            val throughput = ConcurrentHashMap<String, Long>()
            val finished = AtomicInteger(0)
            val speedSemaphore = Semaphore(2)
            coroutineScope {
                candidates.forEach { name ->
                    launch {
                        speedSemaphore.withPermit {
                            try {
                                val bytes = withClash { speedTestProxy(name, SPEED_URLS_SMART_PICK) }
                                totalBytes += bytes
                                throughput[name] = bytes
                            } catch (e: Exception) {
                            }
                        }
                        // Speed tests fill 50..100. Example: 3 of 6 finished gives 50 + 150 / 6 =
                        // 75.
                        design.setTestRunning(true, "${finished.incrementAndGet()}/${candidates.size}")
                        // Speed tests fill 50..100, as RunTestAndPickFastestSpeedJob does.
                        design.setTestProgress(50 + 50 * finished.get() / candidates.size)
                    }
                }
            }

            // Highest throughput wins; lower latency breaks ties.
            val best = throughput.entries.maxWithOrNull(
                compareBy<Map.Entry<String, Long>>({ it.value }, { -(latencies[it.key] ?: Int.MAX_VALUE) })
            )
            // Only a positive byte count can win. Example: two nodes with equal bytes and delays
            // 80 and 120 negate to -80 and -120, so the 80 ms node wins.
            val chosen = best?.takeIf { it.value > 0L }?.key

            if (chosen != null) {
                // The winner is selected in every selector group that contains it; a failure in
                // one group does not stop the others.
                groups.filter { it.second.contains(chosen) }.forEach { (group, _) ->
                    try {
                        withClash { patchSelector(group, chosen) }
                    } catch (e: Exception) {
                    }
                }
            }

            // Probe traffic is counted before the candidates check, so failed runs are counted as
            // well.
            TrafficCounter.add(totalBytes)
            // With no live candidate the user gets a dialog that offers a DNS choice. If
            // candidates existed but every speed test failed, the summary is still shown, with no
            // node chosen.
            if (candidates.isEmpty()) {
                log(getString(R.string.test_and_pick_failed))
                showAllNodesFailedDialog()
                return
            }
            val summary = getString(R.string.test_and_pick_done, formatBytes(totalBytes))
            design.showToast(summary, ToastDuration.Long)
            log("\u667a\u80fd\u9009\u62e9\u5b8c\u6210 \u2192 " + (chosen ?: "?") + " \u00b7 " + summary)
        } finally {
            // The running state is cleared and the list refreshed, even when the pick was
            // cancelled.
            withContext(NonCancellable) {
                design.setTestRunning(false, null)
                refreshHomeList(design, false)
            }
        }
    }

    /**
     * The positive button opens a second list with every DNS option, and picking one applies it
     * through applyDns. Any Throwable while building or showing the dialogs is swallowed.
     */
    fun showAllNodesFailedDialog() {
        try {
            AlertDialog.Builder(this)
                .setTitle(R.string.test_and_pick_failed)
                .setMessage(R.string.all_nodes_failed_dns_hint)
                .setPositiveButton(R.string.all_nodes_failed_pick_dns) { _, _ ->
                    val options = DnsCandidates.ALL
                    AlertDialog.Builder(this)
                        .setItems(options.map { it.label }.toTypedArray()) { _, which ->
                            launch { applyDns(options[which]) }
                        }
                        .show()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        } catch (e: Throwable) {
        }
    }
}
