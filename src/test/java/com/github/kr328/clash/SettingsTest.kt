/*
 * Robolectric tests for the settings screen and the screens and dialogs its rows lead to. Rows are
 * reached by position inside scroll_root's first child, so the row order itself is part of what is
 * checked. Override results are read back from Clash's Persist override slot on each query.
 * Several screens write their override only when closed, and saves land asynchronously, so
 * TestHost.close and TestHost.waitUntil come before those checks.
 */
package com.github.kr328.clash

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.github.kr328.clash.common.util.intent
import com.github.kr328.clash.common.util.setUUID
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.design.store.UiStore
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.util.DnsCandidates
import com.github.kr328.clash.util.withClash
import com.github.kr328.clash.util.withProfile
import com.google.android.material.switchmaterial.SwitchMaterial
import io.flyer.client.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = TestHost.bind()

    @After
    fun close() = TestHost.close()

    /**
     * Launches settings, optionally with an intent such as one carrying open_dns_picker.
     */
    private fun settings(intent: Intent? = null) = TestHost.launch(SettingsActivity::class.java, intent)

    /**
     * The rows sit in scroll_root's first child. Position 0 is the providers link, 5 the DNS
     * picker and 11 the version row.
     */
    private fun row(activity: SettingsActivity, index: Int): View =
        ((activity.findViewById<View>(R.id.scroll_root) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(index)

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Queries Clash on every call, so each poll sees the latest saved override.
     */
    private fun persist() = runBlocking { withClash { queryOverride(Clash.OverrideSlot.Persist) } }

    /**
     * Pulls started activities off the queue until one has a component or is a VIEW intent; first
     * throws if the queue empties without one.
     */
    private fun opened(activity: SettingsActivity): Intent =
        generateSequence { shadowOf(activity).nextStartedActivity }.first { it.component != null || it.action == Intent.ACTION_VIEW }

    @Test
    fun eachRowOpensItsScreen() {
        val activity = settings()
        // Positions 0, 5 and 11 are left out because they open a link and dialogs rather than
        // screens.
        val screens = mapOf(
            1 to NodeTestActivity::class, 2 to SmartOptimizeActivity::class, 3 to UsageActivity::class,
            4 to RulesActivity::class, 6 to NetworkSettingsActivity::class, 7 to OverrideSettingsActivity::class,
            8 to MetaFeatureSettingsActivity::class, 9 to AppSettingsActivity::class, 10 to MessageCenterActivity::class,
        )
        // opened consumes the started activity, so the peek in the next pass only sees the intent
        // from the new click.
        for ((index, screen) in screens) {
            row(activity, index).performClick()
            TestHost.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
            assertEquals(screen.java.name, opened(activity).component!!.className)
        }
        // the recommended-providers link is built at click time
        row(activity, 0).performClick()
        TestHost.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val link = opened(activity)
        assertEquals(Intent.ACTION_VIEW, link.action)
        // The host is an internationalized name in its xn-- punycode form, under the .example
        // domain.
        assertTrue(link.data!!.host!!.startsWith("xn--") && link.data!!.host!!.endsWith(".example"))
    }

    @Test
    fun dnsPickerAppliesAPresetRemembersItAndDefaultClearsIt() {
        val activity = settings()
        row(activity, 5).performClick()
        TestHost.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // 0 default, 1 auto, then the presets from index 2
        assertEquals(0, dialog().listView.checkedItemPosition)
        // Position 3 minus the two leading entries gives preset index 1, hence ALL[1] below.
        dialog().listView.performItemClick(null, 3, 3)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitUntil { persist().dns.nameServer == listOf(DnsCandidates.ALL[1].doh) }
        // Applying a preset also switches the DNS override on.
        assertEquals(true, persist().dns.enable)

        val again = settings(SettingsActivity::class.intent.putExtra("open_dns_picker", true))
        TestHost.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // The remembered choice comes back as the checked position when the picker reopens.
        assertEquals(3, dialog().listView.checkedItemPosition)
        dialog().listView.performItemClick(null, 0, 0)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Choosing default clears both the name servers and the enable flag to null rather than
        // setting them off.
        TestHost.waitUntil { persist().dns.nameServer == null }
        assertEquals(null, persist().dns.enable)
        TestHost.waitUntil { TestHost.toast(again) == again.getString(R.string.dns_preset_applied, again.getString(R.string.dns_preset_default)) }
    }

    /**
     * Position 1 is auto, which probes the presets instead of applying a fixed one.
     */
    private fun autoDns(activity: SettingsActivity) {
        row(activity, 5).performClick()
        TestHost.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        dialog().listView.performItemClick(null, 1, 1)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun autoDnsSaysWhenOffline() {
        val activity = settings()
        autoDns(activity)
        // Without TestHost.online the probe does not start and only reports that there is no
        // network.
        TestHost.waitUntil { TestHost.toast(activity) == activity.getString(R.string.test_and_pick_no_network) }
    }

    @Test
    fun autoDnsWhileConnectedKeepsAPresetHalfTheNodesAnswerThroughAndRollsBackWhenNoneDoes() {
        TestHost.online(app)
        val up = TestHost.node()
        val down = TestHost.node().apply { close() }
        // The profile is kept to confirm at the end that the probes left it imported.
        val profile = runBlocking {
            val server = TestHost.serve(mapOf("/s" to (TestHost.profileYaml("u" to up.localPort, "d" to down.localPort) to emptyMap())))
            withProfile {
                val uuid = create(Profile.Type.Url, "P", "http://127.0.0.1:${server.address.port}/s")
                commit(uuid)
                queryByUUID(uuid)!!.also { setActive(it) }
            }.also { server.stop(0) }
        }
        TestHost.startClash()
        val activity = settings()
        // u, d and the group (on u): two of three answer
        autoDns(activity)
        // Two of the three answer, enough for the first preset to be kept and named in the toast.
        TestHost.waitUntil { TestHost.toast(activity) == activity.getString(R.string.dns_auto_picked, DnsCandidates.ALL[0].label) }
        assertEquals(listOf(DnsCandidates.ALL[0].doh), persist().dns.nameServer)

        // with every node down no preset passes, and the override before the probe comes back
        up.close()
        autoDns(activity)
        TestHost.waitUntil(20) { TestHost.toast(activity) == activity.getString(R.string.dns_probe_failed) }
        // The rolled-back override is the one from the successful run, not a cleared one.
        assertEquals(listOf(DnsCandidates.ALL[0].doh), persist().dns.nameServer)
        assertTrue(profile.imported)
    }

    @Test
    fun versionRowShowsTheInstalledVersionAndTheCheck() {
        val activity = settings()
        row(activity, 11).performClick()
        TestHost.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val window = ShadowDialog.getLatestDialog().window!!.decorView
        // The title is formatted with the installed version name.
        assertEquals(activity.getString(R.string.version_dialog_title, "V1.0"), window.findViewById<TextView>(R.id.versionTitle).text.toString())
        window.findViewById<View>(R.id.newsButton).performClick()
        assertEquals(Intent.ACTION_VIEW, opened(activity).action)
    }

    @Test
    fun propertiesSaveImportsTheProfileAndShowsErrors() {
        // Only /p is served, so /missing and /typo receive a 404.
        val server = TestHost.serve(mapOf("/p" to (TestHost.profileYaml("n" to 1) to emptyMap())))
        val missing = "http://127.0.0.1:${server.address.port}/missing"
        // The profile is created but not committed, so its stored name and source stay as given
        // here.
        val uuid = runBlocking { withProfile { create(Profile.Type.Url, "New", missing) } }
        val activity = TestHost.launch(PropertiesActivity::class.java, PropertiesActivity::class.intent.setUUID(uuid))
        activity.findViewById<EditText>(R.id.nameField).setText("Typo")
        activity.findViewById<EditText>(R.id.urlField).setText("http://127.0.0.1:${server.address.port}/typo")
        activity.findViewById<View>(R.id.saveView).performClick()
        // Saving imports the new URL first, and the import failure is shown as a toast starting
        // with its HTTP status.
        TestHost.waitUntil { TestHost.toast(activity)?.startsWith("HTTP 404") == true }
        // the refused save leaves the stored profile as it was
        val refused = runBlocking { withProfile { queryByUUID(uuid) } }!!
        assertEquals(listOf("New", missing), listOf(refused.name, refused.source))
        activity.findViewById<EditText>(R.id.nameField).setText("Work")
        activity.findViewById<EditText>(R.id.urlField).setText("http://127.0.0.1:${server.address.port}/p")
        activity.findViewById<EditText>(R.id.intervalField).setText("60")
        activity.findViewById<View>(R.id.saveView).performClick()
        // A successful save finishes the screen, and the profile then holds the new name, interval
        // and imported state.
        TestHost.waitUntil { activity.isFinishing }
        val profile = runBlocking { withProfile { queryByUUID(uuid) } }!!
        assertEquals(listOf("Work", "60", "true"), listOf(profile.name, profile.interval.toString(), profile.imported.toString()))
        server.stop(0)
    }

    @Test
    fun overrideAndMetaFeatureScreensSaveOnCloseAndReset() {
        // The switch only changes the screen's copy; the override is written when the screen
        // closes, hence TestHost.close before the check.
        TestHost.launch(OverrideSettingsActivity::class.java).findViewById<SwitchMaterial>(R.id.switch_view).performClick()
        TestHost.close()
        TestHost.waitUntil { persist().dns.enable == true }
        TestHost.launch(MetaFeatureSettingsActivity::class.java).findViewById<SwitchMaterial>(R.id.switch_view).performClick()
        TestHost.close()
        TestHost.waitUntil { persist().unifiedDelay == true }

        val reset = TestHost.launch(MetaFeatureSettingsActivity::class.java)
        assertTrue(reset.findViewById<SwitchMaterial>(R.id.switch_view).isChecked)
        val found = ArrayList<View>()
        reset.window.decorView.findViewsWithText(found, reset.getString(R.string.action_reset), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        // the screen the reset opens again: the override as it opens, and the field it shows
        val reopened = ArrayList<Pair<Activity, Boolean?>>()
        // Records each created activity together with the persisted unifiedDelay at that moment,
        // to see the state the reset's reopened screen starts from.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) { reopened += activity to persist().unifiedDelay }
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        found.first().performClick()
        // Waits until the reopened screen has built its design, so its switch can be read.
        TestHost.waitUntil { (reopened.firstOrNull()?.first as? BaseActivity<*>)?.design != null }
        // By the time the screen reopens, the reset has already cleared unifiedDelay, and the
        // switch shows it off.
        assertEquals(null, reopened[0].second)
        assertTrue(!reopened[0].first.findViewById<SwitchMaterial>(R.id.switch_view).isChecked)
        // leaving keeps it cleared
        TestHost.close()
        TestHost.waitUntil { persist().unifiedDelay == null }
        // The reset clears only this screen's field, so the DNS flag saved by the other screen
        // survives.
        assertEquals(true, persist().dns.enable)
    }

    @Test
    fun appAndNetworkScreensListTheirSettings() {
        val appSettings = TestHost.launch(AppSettingsActivity::class.java)
        appSettings.findViewById<View>(R.id.switch_view).performClick()
        // The app settings switch writes smartAccelEnabled straight to UiStore, with no close
        // needed.
        assertTrue(UiStore(app).smartAccelEnabled)

        val network = TestHost.launch(NetworkSettingsActivity::class.java)
        assertEquals(network.getString(R.string.dns_preset_default), network.findViewById<TextView>(R.id.summary_view).text.toString())
        // The clickable row is the title's grandparent; it opens settings with open_dns_picker set
        // instead of a picker of its own.
        network.findViewById<View>(R.id.title_view).let { it.parent.parent as View }.performClick()
        val next = shadowOf(network).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("open_dns_picker", false))
    }
}
