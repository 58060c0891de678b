/*
 * Robolectric tests that drive the node test, rules, smart-optimize and usage screens through
 * their real views, then check what those screens persisted. The persisted results are the stored
 * node-test JSON, the custom rule list, the learned domains and the generated effective.yaml. Most
 * tests activate a profile served over local HTTP, start Clash through TestHost, launch an
 * activity and tap views found by their visible text. Screens save and recompose rules
 * asynchronously, so results are polled with TestHost.waitUntil rather than asserted at once, and
 * TestHost.close runs after each test.
 */
package com.github.kr328.clash

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.util.getClashDir
import com.github.kr328.clash.util.RulesStore
import com.github.kr328.clash.util.SmartAccel
import com.github.kr328.clash.util.withClash
import com.github.kr328.clash.util.withProfile
import io.flyer.client.R
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Context from TestHost.bind, used for shared preferences, the Clash directory and the rule
     * and learned-domain stores.
     */
    private val app = TestHost.bind()

    @After
    fun close() = TestHost.close()

    /**
     * Serves a profile listing the given name-to-port nodes at /s, creates a URL profile pointing
     * at it, commits it and makes it active. The server is stopped only after withProfile returns,
     * so the commit can still reach it.
     */
    private fun activate(vararg nodes: Pair<String, Int>) = runBlocking {
        val server = TestHost.serve(mapOf("/s" to (TestHost.profileYaml(*nodes) to emptyMap())))
        withProfile {
            val uuid = create(Profile.Type.Url, "P", "http://127.0.0.1:${server.address.port}/s")
            commit(uuid)
            setActive(queryByUUID(uuid)!!)
        }
        server.stop(0)
    }

    /**
     * Walks the view tree depth-first and collects the text of every TextView. EditText and Button
     * subclasses count too, and views that are neither TextView nor ViewGroup contribute nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The matched label is often a child of the clickable row, so parents are climbed until one
     * has a click listener. This throws if no view shows the text or if no ancestor is clickable.
     */
    private fun clickText(activity: android.app.Activity, text: String) {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        generateSequence(found.first()) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    }

    /**
     * Returns null when no run has been stored yet; otherwise parses the stored string, so a
     * malformed value would throw here.
     */
    private fun stored() = app.getSharedPreferences("node_test", 0).getString("last", null)?.let(::JSONObject)

    /**
     * The profile with the app's own rules composed in; the rule tests search it for expected
     * lines.
     */
    private fun effective() = File(getClashDir(app), "effective.yaml").readText()

    @Test
    fun nodeTestStartsTheConnectionRunsStoresAndTestsATappedRow() {
        val up = TestHost.node(20_000)
        // Created and then closed, so its port has nothing listening and the node cannot carry
        // traffic.
        val down = TestHost.node().apply { close() }
        activate("up" to up.localPort, "down" to down.localPort)
        val activity = TestHost.launch(NodeTestActivity::class.java)
        // The screen opens with a warning dialog before anything else, and the dialog's title is
        // read from appcompat's title view.
        assertEquals(activity.getString(R.string.node_test_warning_title), (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        clickText(activity, activity.getString(R.string.node_test_start))
        // not connected: the run starts the connection, which the host brings up
        TestHost.waitUntil { generateSequence { shadowOf(activity).nextStartedService }.any { it.component?.className?.endsWith("ClashService") == true } }
        // Clash is brought up only after the service start was seen, as the comment above
        // describes.
        TestHost.startClash()
        TestHost.waitUntil(20) { stored() != null }
        // Keys the stored items by node name, so the checks below do not depend on the order of
        // the list.
        val items = stored()!!.getJSONArray("items").let { a -> List(a.length()) { a.getJSONObject(it) } }.associateBy { it.getString("name") }
        // The live node must show both a positive delay and a positive throughput, while the
        // closed one moves no bytes.
        assertTrue(items.getValue("up").getInt("delayMs") > 0 && items.getValue("up").getLong("bps") > 0)
        assertEquals(0L, items.getValue("down").getLong("bps"))

        val reopened = TestHost.launch(NodeTestActivity::class.java)
        // A reopened screen shows the stored run, marked by a line starting with "Last test",
        // instead of starting a new one.
        TestHost.waitUntil { texts(reopened.window.decorView).any { it.startsWith("Last test") } }
        up.close()
        // With its listener closed, tapping the up row retests that node alone. Its delay then
        // falls to 0, while the list still holds both entries.
        clickText(reopened, "up")
        TestHost.waitUntil(20) { stored()!!.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.first { it.getString("name") == "up" }.getInt("delayMs") == 0 }
        assertEquals(2, stored()!!.getJSONArray("items").length())
    }

    @Test
    fun corruptStoredNodeTestIsDropped() {
        // Stores a truncated JSON object; the screen must fall back to its no-data text instead of
        // failing.
        app.getSharedPreferences("node_test", 0).edit().putString("last", "{\"timestamp\": 1").commit()
        val activity = TestHost.launch(NodeTestActivity::class.java)
        TestHost.waitUntil { texts(activity.window.decorView).contains(activity.getString(R.string.node_test_no_data)) }
    }

    @Test
    fun ruleValidationRefusesBadValues() {
        val activity = TestHost.launch(RulesActivity::class.java)
        clickText(activity, activity.getString(R.string.rules_add_custom))
        // the dialog's own save handler is put in place once it shows
        TestHost.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val value = dialog.findViewById<EditText>(R.id.valueInput)!!
        // Selects a kind, enters the value and presses save. With a problem given, it waits for
        // that toast and checks the dialog stayed open; null means the value must be accepted.
        fun check(kind: Int, text: String, problem: Int?) {
            dialog.findViewById<RadioGroup>(R.id.kindGroup)!!.check(kind)
            value.setText(text)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            if (problem != null) {
                TestHost.waitUntil { TestHost.toast(activity) == activity.getString(problem) }
                assertTrue(dialog.isShowing)
            }
        }
        check(R.id.kindDomain, "", R.string.rule_invalid_empty)
        check(R.id.kindKeyword, "a,b", R.string.rule_invalid_chars)
        // The second octet has a leading zero.
        check(R.id.kindIp, "10.01.0.1", R.string.rule_invalid_ip)
        // Prefix 33 is beyond the 32 bits of IPv4.
        check(R.id.kindIp, "1.2.3.4/33", R.string.rule_invalid_ip)
        // "::" may appear only once in an IPv6 address.
        check(R.id.kindIp, "1::2::3", R.string.rule_invalid_ip)
        check(R.id.kindDomain, "example.", R.string.rule_invalid_domain)
        check(R.id.kindDomain, "localhost", R.string.rule_invalid_domain)
        // Prefix 129 is beyond IPv6's 128 bits, while /128 below is the largest valid one and
        // passes.
        check(R.id.kindIp, "fd00::/129", R.string.rule_invalid_ip)
        check(R.id.kindIp, "fd00::/128", null)
        // No action was chosen in the dialog, so the stored rule carries PROXY.
        TestHost.waitUntil { RulesStore.customRules(app) == listOf(RulesStore.CustomRule(RulesStore.Kind.IP, "fd00::/128", RulesStore.Action.PROXY)) }
    }

    @Test
    fun customAndAppRulesAreStoredAndComposedAheadOfTheProfilesRules() {
        // Installs a package labelled Browser so the app picker has an entry to offer.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.browser"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.browser"; nonLocalizedLabel = "Browser" }
        })
        // A node on port 1 suffices, since only rule composition is checked here.
        activate("n" to 1)
        TestHost.startClash()
        val activity = TestHost.launch(RulesActivity::class.java)
        clickText(activity, activity.getString(R.string.rules_add_custom))
        // the dialog's own save handler is put in place once it shows
        TestHost.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.valueInput)!!.setText("example.com")
        dialog.findViewById<RadioGroup>(R.id.actionGroup)!!.check(R.id.actionDirect)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Only the value and the DIRECT action were set; the kind left as it was yields a
        // DOMAIN-SUFFIX line.
        TestHost.waitUntil { "DOMAIN-SUFFIX,example.com,DIRECT" in effective() }

        val again = TestHost.launch(RulesActivity::class.java)
        clickText(again, again.getString(R.string.rules_add_app))
        TestHost.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(null, 0, 0) }
        TestHost.waitUntil { "PROCESS-NAME,org.example.browser,Proxy" in effective() }
        // Everything after "rules:" with list dashes stripped must read custom rule, app rule,
        // then the profile's own MATCH rule, in that order.
        val rules = effective().substringAfter("rules:").lines().map { it.trim().removePrefix("- ") }.filter { it.isNotEmpty() }
        assertEquals(listOf("DOMAIN-SUFFIX,example.com,DIRECT", "PROCESS-NAME,org.example.browser,Proxy", "MATCH,Proxy"), rules)
    }

    @Test
    fun smartOptimizeSwitchRemoveAndClearReachTheRules() {
        // Seeds two learned domains before the screen opens, so both should be listed.
        SmartAccel.setLearned(app, setOf("a.test", "b.test"))
        activate("n" to 1)
        TestHost.startClash()
        val activity = TestHost.launch(SmartOptimizeActivity::class.java)
        assertTrue(texts(activity.window.decorView).containsAll(listOf("a.test", "b.test")))
        // switched off, a removal leaves no learned domain in the rules
        clickText(activity, "a.test")
        TestHost.waitUntil { SmartAccel.learned(app) == setOf("b.test") }
        // With the feature switched off, the remaining learned domain must not be composed as a
        // DIRECT rule.
        assertTrue("DIRECT" !in effective())

        val found = ArrayList<View>()
        val current = TestHost.launch(SmartOptimizeActivity::class.java)
        // Switching on composes each remaining learned domain into the profile as a DIRECT suffix
        // rule.
        current.findViewById<View>(R.id.switch_view).performClick()
        TestHost.waitUntil { "DOMAIN-SUFFIX,b.test,DIRECT" in effective() }
        // The clear action is located by its content description rather than by visible text.
        current.window.decorView.findViewsWithText(found, current.getString(R.string.action_clear), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.first().performClick()
        TestHost.waitUntil { SmartAccel.learned(app).isEmpty() && "b.test" !in effective() }
        // Clearing also leaves smart_direct.txt in the Clash directory empty.
        assertEquals("", File(getClashDir(app), "smart_direct.txt").readText())
    }

    @Test
    fun usageListsEachDialledHostOnce() {
        val node = TestHost.node(10_000)
        activate("n" to node.localPort)
        TestHost.startClash()
        // Dials files.test through node n, so the usage screen has one host to list.
        runBlocking { withClash { speedTest("n", "http://files.test/f") } }
        val shown = texts(TestHost.launch(UsageActivity::class.java).window.decorView)
        // Exactly one shown line may start with the host name.
        assertEquals(listOf("files.test"), shown.filter { it.startsWith("files.test") })
        node.close()
    }

    @Test
    fun usageShowsSizesAndSharesAndRefreshReadsAgain() {
        val file = File(getClashDir(app), "usage_current.json")
        // Writes a usage snapshot directly. 3072 and 1024 bytes of 4096 give "3.0 KB · 75%" and
        // "1.0 KB · 25%", the empty domains list shows the empty text, and running true selects
        // the current-session label.
        file.writeText("""{"running":true,"apps":[{"key":"com.example.a","bytes":3072},{"key":"com.example.b","bytes":1024}],"domains":[]}""")
        val activity = TestHost.launch(UsageActivity::class.java)
        val shown = texts(activity.window.decorView)
        assertTrue(shown.containsAll(listOf(activity.getString(R.string.usage_session_current), "3.0 KB · 75%", "1.0 KB · 25%", activity.getString(R.string.usage_empty))))

        file.writeText("""{"running":false,"apps":[],"domains":[{"key":"a.test","bytes":10}]}""")
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, activity.getString(R.string.action_refresh), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.first().performClick()
        // After the file changes, refresh is expected to end this activity instance by finishing
        // or recreating it, so the screen reads the file again.
        TestHost.waitUntil { activity.isDestroyed || activity.isFinishing || activity.isChangingConfigurations }
    }
}
