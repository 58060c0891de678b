/*
 * Robolectric tests that drive MainActivity against the real ProfileManager and engine. Profiles
 * are imported from a local HTTP server run by TestHost and made active through withProfile.
 * TestHost.startClash starts ClashService, and the fake nodes from TestHost.node carry the proxy
 * traffic. Most work happens on coroutines and broadcasts, so every check polls with
 * TestHost.waitUntil instead of asserting at once. Tests that start the service destroy it
 * themselves so its onDestroy runs, and the After hook leaves the remaining cleanup to
 * TestHost.close.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.common.util.uuid
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.engine.Engine
import com.github.kr328.clash.core.model.LogMessage
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.service.ClashService
import com.github.kr328.clash.util.DnsCandidates
import com.github.kr328.clash.util.withClash
import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.design.store.UiStore
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.util.getClashDir
import com.github.kr328.clash.util.SmartAccel
import com.github.kr328.clash.util.TrafficCounter
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread
import com.github.kr328.clash.util.withProfile
import com.google.zxing.client.android.Intents as ScanIntents
import io.flyer.client.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The application context that the helpers here pass to TestHost and the stores.
     */
    private val app = TestHost.bind()

    private fun launch(): MainActivity = TestHost.launch(MainActivity::class.java)

    /**
     * Valid only after launch has created the design; a null design throws.
     */
    private val MainActivity.binding get() = design!!.binding

    /**
     * Reads the nameView text of each child of homeList in display order, giving the row names
     * from top to bottom.
     */
    private fun MainActivity.rows(): List<String> = binding.homeList.let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.nameView).text.toString() }
    }

    private fun MainActivity.bannerTexts(): List<String> = listOf(
        binding.bannerStatus, binding.bannerBig, binding.bannerSub,
    )

    /**
     * Creates a Url profile pointing at /sub on the local server. commit waits for the download
     * and the engine check, unlike update. Any header text is served as subscription-userinfo and
     * fills the quota fields of the returned row. The server is stopped even if commit throws.
     */
    private fun importProfile(name: String, body: String, info: String = ""): Profile = runBlocking {
        val server = TestHost.serve(mapOf("/sub" to (body to if (info.isEmpty()) emptyMap() else mapOf("subscription-userinfo" to info))))
        try {
            withProfile {
                val uuid = create(Profile.Type.Url, name, "http://127.0.0.1:${server.address.port}/sub")
                commit(uuid)
                queryByUUID(uuid)!!
            }
        } finally {
            server.stop(0)
        }
    }

    @After
    fun close() = TestHost.close()

    @Test
    fun startsOnTheHomeScreenDisconnectedWithNoSubscriptions() {
        val activity = launch()
        TestHost.waitUntil { activity.binding.homeEmpty.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.home_no_subscriptions), activity.binding.homeEmpty.text.toString())
        assertEquals(activity.getString(R.string.home_disconnected), activity.binding.bannerStatus)
        assertEquals(activity.getString(R.string.home_subscription_list), activity.binding.homeListTitle.text.toString())
    }

    @Test
    fun scannedUrlCreatesAProfileAndOpensItsProperties() {
        val activity = launch()
        TestHost.waitUntil { activity.binding.homeListTitle.text == activity.getString(R.string.home_subscription_list) }
        activity.binding.homeListAction.performClick()
        // With the subscription list shown, homeListAction starts the scanner for a result; the
        // fake result then carries the URL back as the scan result.
        val scan = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.action == ScanIntents.Scan.ACTION }
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(ScanIntents.Scan.RESULT, "http://sub.test/a"))
        // The activity creates the profile and opens PropertiesActivity with its uuid, which is
        // read here through the uuid extension.
        TestHost.waitUntil { shadowOf(activity).peekNextStartedActivity()?.component?.className == PropertiesActivity::class.java.name }
        val opened = shadowOf(activity).nextStartedActivity
        val profile = runBlocking { withProfile { queryByUUID(opened.uuid!!) } }!!
        assertEquals("http://sub.test/a", profile.source)
        assertEquals(activity.getString(R.string.new_profile), profile.name)
    }

    @Test
    fun tappingASubscriptionActivatesItAndShowsItsQuota() {
        importProfile("First", TestHost.profileYaml("a" to 1))
        // Quota example: total 10737418240 minus upload and download of 536870912 each leaves
        // 9663676416 bytes. That is 9 × 1073741824, which shows as "9.0 G".
        importProfile("Second", TestHost.profileYaml("b" to 1), "upload=536870912; download=536870912; total=10737418240; expire=1893499200")
        val activity = launch()
        TestHost.waitUntil { activity.rows() == listOf("First", "Second") }
        // the first imported one was made active on start; it has no quota
        assertEquals(activity.getString(R.string.tap_to_start), activity.binding.bannerSub)
        // Clicking the second row makes it active and fetches its quota for the banner.
        activity.binding.homeList.getChildAt(1).performClick()
        TestHost.waitUntil { activity.binding.bannerBig == "9.0 G" }
        assertEquals(activity.getString(R.string.home_quota_expire, "2030-01-01"), activity.binding.bannerSub)
        assertEquals("Second", runBlocking { withProfile { queryActive() } }!!.name)
    }

    // connected, with the node list shown and the automatic pick a start begins finished
    private fun connect(activity: MainActivity) = TestHost.startClash().also {
        TestHost.waitUntil {
            activity.binding.bannerStatus == activity.getString(R.string.home_connected) &&
                activity.binding.smartPickRow.visibility == View.VISIBLE &&
                activity.smartPickJob?.isCompleted == true
        }
    }

    private fun importActive(vararg nodes: Pair<String, Int>, group: String = "Proxy"): Profile {
        // Each pair is a display name and the local port of its fake node; all of them go into one
        // selector group named by group.
        val profile = importProfile("Home", TestHost.profileYaml(*nodes, group = group))
        runBlocking { withProfile { setActive(profile) } }
        return profile
    }

    @Test
    fun deleteRefusesTheActiveSubscriptionAndRemovesAnother() {
        importProfile("First", TestHost.profileYaml("a" to 1))
        importProfile("Second", TestHost.profileYaml("b" to 1))
        val activity = launch()
        TestHost.waitUntil { activity.rows() == listOf("First", "Second") }
        fun delete(row: Int) {
            activity.binding.homeList.getChildAt(row).performLongClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // Row 0 is the active profile, so confirming its deletion only shows a toast and the
        // profile stays.
        delete(0)
        TestHost.waitUntil { TestHost.toast(activity) == activity.getString(R.string.cannot_delete_active_subscription) }
        // Row 1 is removed both from the list and from the database.
        delete(1)
        TestHost.waitUntil { activity.rows() == listOf("First") }
        assertEquals(1, runBlocking { withProfile { queryAll() } }.size)
    }

    @Test
    fun bannerConnectsAfterConsentShowsTrafficAndNodeAndDisconnects() {
        val node = TestHost.node(50_000)
        importActive("HK 01" to node.localPort)
        val activity = launch()
        // A non-null prepare result makes startClashService return it as the consent intent, so
        // the first click only launches that intent.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        activity.binding.connectionBanner.performClick()
        var consent: Intent? = null
        TestHost.waitUntil {
            consent = generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.intent.action == "consent" }?.intent
            consent != null
        }
        // Cleared before the result comes back, so the retry after consent starts the service.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
        TestHost.waitUntil { generateSequence { shadowOf(activity).nextStartedService }.any { it.component?.className == ClashService::class.java.name } }

        val service = connect(activity)
        // The banner shows "01" for the node named "HK 01", and the flag view is visible for it.
        TestHost.waitUntil { activity.binding.bannerNode.text.toString() == "01" }
        assertEquals(View.VISIBLE, activity.binding.bannerFlag.visibility)
        assertEquals(activity.getString(R.string.home_node_list), activity.binding.homeListTitle.text.toString())
        // the banner's count moves on each second (other tests' traffic is in it too)
        TestHost.waitUntil { activity.binding.bannerBig != "\u2014" }
        val before = activity.binding.bannerBig
        // A speed test through the node adds traffic, so the count must change again.
        Clash.speedTest("HK 01", "http://speed.test/file", 3_000)
        TestHost.waitUntil { activity.binding.bannerBig != before }

        // A second banner click stops the service. Robolectric records the stop without destroying
        // the service, so destroy() is what runs onDestroy and its stop broadcast.
        activity.binding.connectionBanner.performClick()
        TestHost.waitUntil { shadowOf(activity).nextStoppedService?.component?.className == ClashService::class.java.name }
        service.destroy()
        // Once the stop arrives, the home list goes back to showing subscriptions.
        TestHost.waitUntil { activity.binding.homeListTitle.text.toString() == activity.getString(R.string.home_subscription_list) }
        node.close()
    }

    @Test
    fun tappedNodeIsSelectedInItsSelectorsAndTheRefreshButtonRetests() {
        val a = TestHost.node()
        val b = TestHost.node()
        importActive("a" to a.localPort, "b" to b.localPort)
        val activity = launch()
        val service = connect(activity)
        TestHost.waitUntil { activity.rows() == listOf("a", "b") }
        // A delay ending in "ms" means the list's first test has reached row 1 before it is
        // tapped.
        TestHost.waitUntil { activity.binding.homeList.getChildAt(1).findViewById<TextView>(R.id.delayView).text.endsWith("ms") }
        activity.binding.homeList.getChildAt(1).performClick()
        TestHost.waitUntil { activity.binding.bannerNode.text.toString() == "b" }
        // The tap changes the engine's selection in the group, not just the view.
        assertEquals("b", runBlocking { withClash { queryProxyGroup("Proxy", ProxySort.Default).now } })

        // With b closed, the refresh action retests the list and row 1 shows the dead marker.
        b.close()
        activity.binding.homeListAction.performClick()
        TestHost.waitUntil {
            activity.binding.homeList.getChildAt(1).findViewById<TextView>(R.id.delayView).text.toString() == activity.getString(R.string.node_dead)
        }
        service.destroy()
        a.close()
    }

    @Test
    fun smartPickSelectsTheFastestLiveNodeAndLogsIt() {
        TestHost.online(app)
        // pauseMs makes slow answer later than fast. dead's port is closed before import, so dials
        // to it fail.
        val slow = TestHost.node(100_000, pauseMs = 30)
        val fast = TestHost.node(200_000)
        val dead = TestHost.node().apply { close() }
        importActive("slow" to slow.localPort, "dead" to dead.localPort, "fast" to fast.localPort, group = "Pick")
        val activity = launch()
        val service = connect(activity)
        // Selecting slow first means only the pick itself can move the group to fast.
        runBlocking { withClash { patchSelector("Pick", "slow") } }
        activity.binding.smartPickRow.performClick()
        // The pick logs an event naming the chosen node, and the toast confirms it.
        TestHost.waitUntil(20) { TestHost.eventLog(app).any { "fast" in it } }
        assertEquals("fast", runBlocking { withClash { queryProxyGroup("Pick", ProxySort.Default).now } })
        assertTrue(TestHost.toast(activity)!!.startsWith("Fastest node selected"))
        service.destroy()
        slow.close()
        fast.close()
    }

    @Test
    fun smartPickRowShowsItsPercentageRiseAndResetsAfterThePick() {
        TestHost.online(app)
        val node = TestHost.node(100_000, pauseMs = 50)
        importActive("row-1" to node.localPort, group = "Row")
        val activity = launch()
        val service = connect(activity)
        // Child 1 of the row is its subtitle text.
        val subtitle = activity.binding.smartPickRow.getChildAt(1) as TextView
        activity.binding.smartPickRow.performClick()
        // First waits for a progress text other than the 0% one, then for the plain subtitle once
        // the pick ends.
        TestHost.waitUntil(20) { subtitle.text.endsWith("% done") && subtitle.text != activity.getString(R.string.test_and_pick_running_progress, 0) }
        TestHost.waitUntil(20) { subtitle.text == activity.getString(R.string.test_and_pick_subtitle) }
        // The progress value is reset to 0 after the pick.
        assertEquals(0, activity.binding.testProgress)
        service.destroy()
        node.close()
    }

    @Test
    fun aNewConnectionCountsItsTrafficFromZero() {
        val node = TestHost.node(50_000)
        importActive("n" to node.localPort)
        val activity = launch()
        val first = connect(activity)
        // The speed test plus TrafficCounter.add(1_000) push the count into KiB.
        Clash.speedTest("n", "http://files.test/f", 3_000)
        TrafficCounter.add(1_000)
        TestHost.waitUntil { activity.binding.bannerBig.endsWith("KiB") }
        first.destroy()
        TestHost.waitUntil { activity.binding.bannerStatus == activity.getString(R.string.home_disconnected) }
        // A new connection starts its count at 0 B.
        connect(activity)
        TestHost.waitUntil { activity.binding.bannerBig == "0 B" }
        // UsageActivity shows an entry for the current session but nothing for files.test, the
        // host the earlier session fetched.
        val usage = TestHost.launch(UsageActivity::class.java)
        val found = ArrayList<View>()
        usage.window.decorView.findViewsWithText(found, usage.getString(R.string.usage_session_current), View.FIND_VIEWS_WITH_TEXT)
        assertTrue(found.isNotEmpty())
        usage.window.decorView.findViewsWithText(found.apply { clear() }, "files.test", View.FIND_VIEWS_WITH_TEXT)
        assertTrue(found.isEmpty())
        node.close()
    }

    @Test
    fun smartPickWithNoLiveNodeOffersTheDnsChoice() {
        TestHost.online(app)
        val dead = TestHost.node().apply { close() }
        // one node: too few dial failures for the watchdog to start a pick of its own
        importActive("x" to dead.localPort, group = "None")
        val activity = launch()
        val service = connect(activity)
        activity.binding.smartPickRow.performClick()
        // The first dialog's positive button opens the DNS list; idle lets that list show before
        // item 2 is clicked.
        TestHost.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it.adapter.getView(2, null, it), 2, 2) }
        // Choosing item 2 writes DnsCandidates.ALL[2].doh as the persisted name server.
        TestHost.waitUntil { runBlocking { withClash { queryOverride(Clash.OverrideSlot.Persist) } }.dns.nameServer == listOf(DnsCandidates.ALL[2].doh) }
        // The event log ends with the failed-pick message.
        assertEquals(activity.getString(R.string.test_and_pick_failed), TestHost.eventLog(app).last())
        service.destroy()
    }

    @Test
    fun dnsFallbackStartsBelowThirtyPercentAliveOfFiveNodesAndRestoresWhenNothingHelps() {
        TestHost.online(app)
        val live = listOf(TestHost.node(1000))
        val dead = TestHost.node().apply { close() }
        importActive("l1" to live[0].localPort, "d1" to dead.localPort, "d2" to dead.localPort, "d3" to dead.localPort, "d4" to dead.localPort, group = "Few")
        val activity = launch()
        val service = connect(activity)
        // GLOBAL lists the group too; pointing it at a dead node leaves l1 the one alive of six
        runBlocking { withClash { patchSelector("Few", "d1") } }
        // one of six alive is under 30%: four DNS options are tried, then the override is restored
        activity.binding.smartPickRow.performClick()
        // Waits for at least five log entries, exactly four of which are DNS attempts.
        TestHost.waitUntil(30) { TestHost.eventLog(app).size >= 5 }
        assertEquals(4, TestHost.eventLog(app).count { it.startsWith("DNS ") })
        TestHost.waitUntil { activity.smartPickJob?.isActive != true }
        // The persisted name server is null again once the pick job ends.
        assertEquals(null, runBlocking { withClash { queryOverride(Clash.OverrideSlot.Persist) } }.dns.nameServer)
        service.destroy()
        live.forEach { it.close() }
    }

    @Test
    fun dnsFallbackIsNotTriedAtThirtyPercentAlive() {
        TestHost.online(app)
        val live = TestHost.node(1000)
        val dead = TestHost.node().apply { close() }
        // nine nodes and the group (on a live one): three of ten alive
        val nodes = listOf("k1" to live.localPort, "k2" to live.localPort) + (1..7).map { "z$it" to dead.localPort }
        importActive(*nodes.toTypedArray(), group = "Ten")
        val activity = launch()
        val service = connect(activity)
        activity.binding.smartPickRow.performClick()
        TestHost.waitUntil(20) { TestHost.eventLog(app).isNotEmpty() }
        // Three of ten is exactly 30%, so the fallback starts only strictly below that share.
        assertTrue(TestHost.eventLog(app).none { it.startsWith("DNS ") })
        service.destroy()
        live.close()
    }

    @Test
    fun fiveDialFailuresRetestTheCurrentNodeAndSwitchWhenItIsDead() {
        TestHost.online(app)
        // alive while the list is tested, so only the lines pushed below count as failures
        val node = TestHost.node()
        importActive("gone" to node.localPort)
        val activity = launch()
        val service = connect(activity)
        TestHost.waitUntil { activity.binding.homeList.getChildAt(0)?.findViewById<TextView>(R.id.delayView)?.text?.endsWith("ms") == true }
        node.close()
        // probes an earlier test left running may still log failures: the window starts empty here
        repeat(50) { Thread.sleep(10); TestHost.idle() }
        // The error list is read and cleared under dialErrorsLock.
        runBlocking { activity.dialErrorsLock.withLock { activity.recentDialErrors.clear() } }
        // Engine.log feeds lines as if the engine had written them. Four dial errors fill the
        // window without triggering a switch.
        repeat(4) { Engine.log(LogMessage.Level.Error, "[TCP] dial Proxy (match Match) to a.test:443 error: connection refused") }
        TestHost.waitUntil { runBlocking { activity.dialErrorsLock.withLock { activity.recentDialErrors.size } } == 4 }
        assertTrue(TestHost.eventLog(app).none { it == activity.getString(R.string.auto_switch_due_to_failure) })
        // The fifth error reaches the threshold, so the current node is retested and switched away
        // from.
        Engine.log(LogMessage.Level.Error, "[TCP] dial Proxy (match Match) to a.test:443 error: connection refused")
        TestHost.waitUntil { TestHost.eventLog(app).contains(activity.getString(R.string.auto_switch_due_to_failure)) }
        service.destroy()
    }

    @Test
    fun settingsButtonOpensTheSettings() {
        val activity = launch()
        // The settings button is found by its content description, which matches the settings
        // string.
        val settings = activity.window.decorView.findViewById<View>(R.id.homeList).rootView
        val found = ArrayList<View>()
        settings.findViewsWithText(found, activity.getString(R.string.settings), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.first().performClick()
        TestHost.waitUntil { generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == SettingsActivity::class.java.name } }
    }

    @Test
    fun profileUpdateHandlersToastTheReasonAndWriteTheEventLog() {
        // The node port only fills in the profile; the engine is not started in this test.
        val profile = importActive("a" to 1)
        val activity = launch()
        // Broadcasts are limited to the app's package, the same way ProfileManager sends them.
        activity.sendBroadcast(Intent(Intents.ACTION_PROFILE_UPDATE_FAILED).setPackage(app.packageName)
            .putExtra(Intents.EXTRA_UUID, profile.uuid.toString()).putExtra(Intents.EXTRA_FAIL_REASON, "HTTP 500"))
        // A failure toasts the reason and logs a line with the profile name and the reason in
        // parentheses.
        TestHost.waitUntil { TestHost.toast(activity) == "HTTP 500" }
        TestHost.waitUntil { TestHost.eventLog(app).lastOrNull()?.let { "Home" in it && "(HTTP 500)" in it } == true }
        activity.sendBroadcast(Intent(Intents.ACTION_PROFILE_UPDATE_COMPLETED).setPackage(app.packageName)
            .putExtra(Intents.EXTRA_UUID, profile.uuid.toString()))
        // Completion adds a second log line, which also names the profile.
        TestHost.waitUntil { TestHost.eventLog(app).size == 2 }
        assertTrue("Home" in TestHost.eventLog(app).last())
    }

    @Test
    fun asksForTheNotificationPermission() {
        val activity = launch()
        // The first activity started for a result on launch is the permission request.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.action)
        assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS), request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
    }

    @Test
    fun packedTrafficAndQuotaExpiryDecode() {
        val activity = launch()
        // download 1.5 MiB in hundredths, upload 100 bytes
        assertEquals(1_572_864L + 100L, activity.unpackTrafficBytes((100L shl 32) or (2L shl 30) or 150L))
        val node = TestHost.node(300_000)
        importActive("n" to node.localPort)
        val service = TestHost.startClash()
        val before = activity.unpackTrafficBytes(Clash.queryTrafficTotal())
        Clash.speedTest("n", "http://speed.test/f", 3_000)
        val request = "GET /f HTTP/1.1\r\nHost: speed.test\r\nConnection: close\r\n\r\n".length
        // The total grows by the 300_000-byte body plus the bytes of the request that fetched it,
        // so both directions are counted.
        assertEquals(300_000L + request, activity.unpackTrafficBytes(Clash.queryTrafficTotal()) - before)
        service.destroy()
        node.close()

        // an expiry in milliseconds reads as the same day as one in seconds
        val design = activity.design!!
        for (expire in listOf(1893499200L, 1893499200000L)) {
            importProfile("Q$expire", TestHost.profileYaml("q" to 1), "upload=0; download=0; total=1024; expire=$expire")
                .also { runBlocking { withProfile { setActive(it) } } }
            // Cleared first so the wait sees this pass's fetch and not the previous one.
            activity.binding.bannerSub = ""
            activity.launch { activity.fetchTrafficQuota(design) }
            TestHost.waitUntil { activity.binding.bannerSub == activity.getString(R.string.home_quota_expire, "2030-01-01") }
        }
    }

    @Test
    fun connectionLinesTeachSmartAccelTheHostsThatAreFasterDirect() {
        // learn.test:443 (the probe's port) is this machine, reached directly; no PROXY group exists
        val direct = ServerSocket(443)
        // A daemon thread accepts and closes each connection, so probes to port 443 succeed.
        thread(isDaemon = true) { while (!direct.isClosed) runCatching { direct.accept().close() } }
        // The hosts entry maps learn.test to this machine in the profile the engine loads.
        val profile = importProfile("Home", TestHost.profileYaml("n" to 1).replace("hosts:\n", "hosts:\n  learn.test: 127.0.0.1\n"))
        runBlocking { withProfile { setActive(profile) } }
        UiStore(app).smartAccelEnabled = true
        val activity = launch()
        connect(activity)
        // A proxied connection line for learn.test makes SmartAccel probe that host directly.
        Engine.log(LogMessage.Level.Info, "[TCP] 10.0.0.2:5000 --> learn.test:443 match Match using Proxy")
        TestHost.waitUntil(20) { SmartAccel.learned(app) == setOf("learn.test") }
        // smart_direct.txt is the file composeConfiguration turns into DIRECT rules.
        assertEquals("learn.test", File(getClashDir(app), "smart_direct.txt").readText())
        TestHost.waitUntil { TestHost.eventLog(app).any { "learn.test" in it } }
        direct.close()
    }
}
