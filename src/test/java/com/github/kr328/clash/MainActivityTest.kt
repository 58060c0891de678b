package com.github.kr328.clash

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.github.kr328.clash.common.util.uuid
import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.util.withProfile
import com.google.zxing.client.android.Intents
import io.flyer.client.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = TestHost.bind()

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity ->
        TestHost.waitUntil { activity.design != null }
        TestHost.idle()
    }

    private val MainActivity.binding get() = design!!.binding

    private fun MainActivity.rows(): List<String> = binding.homeList.let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.nameView).text.toString() }
    }

    private fun MainActivity.bannerTexts(): List<String> = listOf(
        binding.bannerStatus, binding.bannerBig, binding.bannerSub,
    )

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
        activity.binding.homeListAction.performClick()
        val scan = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.action == Intents.Scan.ACTION }
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "http://sub.test/a"))
        TestHost.waitUntil { shadowOf(activity).peekNextStartedActivity()?.component?.className == PropertiesActivity::class.java.name }
        val opened = shadowOf(activity).nextStartedActivity
        val profile = runBlocking { withProfile { queryByUUID(opened.uuid!!) } }!!
        assertEquals("http://sub.test/a", profile.source)
        assertEquals(activity.getString(R.string.new_profile), profile.name)
    }

    @Test
    fun tappingASubscriptionActivatesItAndShowsItsQuota() {
        importProfile("First", TestHost.profileYaml("a" to 1))
        importProfile("Second", TestHost.profileYaml("b" to 1), "upload=536870912; download=536870912; total=10737418240; expire=1893499200")
        val activity = launch()
        TestHost.waitUntil { activity.rows() == listOf("First", "Second") }
        // the first imported one was made active on start; it has no quota
        assertEquals(activity.getString(R.string.tap_to_start), activity.binding.bannerSub)
        activity.binding.homeList.getChildAt(1).performClick()
        TestHost.waitUntil { activity.binding.bannerBig == "9.0 G" }
        assertEquals(activity.getString(R.string.home_quota_expire, "2030-01-01"), activity.binding.bannerSub)
        assertEquals("Second", runBlocking { withProfile { queryActive() } }!!.name)
    }
}
