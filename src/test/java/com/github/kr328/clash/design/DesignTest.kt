/*
 * Tests UI parts on MessageCenterActivity with the bound service: the message list, how surface
 * insets become paddings, a switch preference bound to a UiStore property, and that clash start
 * and stop broadcasts reach an activity's event channel. Views are found by position under
 * clearView's parent LinearLayout, where child 1 is the empty view and child 2 holds the rows, so
 * changes to that layout break these lookups. Activities launched here are destroyed by
 * TestHost.close after each test.
 */
package com.github.kr328.clash.design

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.github.kr328.clash.BaseActivity
import com.github.kr328.clash.MessageCenterActivity
import com.github.kr328.clash.TestHost
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.design.preference.OnChangedListener
import com.github.kr328.clash.design.preference.switch
import com.github.kr328.clash.design.preference.preferenceScreen
import com.github.kr328.clash.design.store.UiStore
import com.github.kr328.clash.design.ui.Insets
import com.google.android.material.switchmaterial.SwitchMaterial
import io.flyer.client.R
import kotlinx.coroutines.isActive
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DesignTest {
    /**
     * JUnit creates a new instance for each test method, so the binding is redone before every
     * test.
     */
    init {
        TestHost.bind()
    }

    private fun open() = TestHost.launch(MessageCenterActivity::class.java)

    private fun rows(activity: MessageCenterActivity): List<String> {
        val list = activity.findViewById<View>(R.id.clearView).parent as LinearLayout
        // Each row's text is read from its messageView, in the order the rows appear.
        val rows = list.getChildAt(2) as LinearLayout
        return (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.messageView).text.toString() }
    }

    @After
    fun close() = TestHost.close()

    @Test
    fun messageCenterListsTheLogNewestFirstAndClears() {
        val first = open()
        val empty = (first.findViewById<View>(R.id.clearView).parent as LinearLayout).getChildAt(1)
        assertEquals(View.VISIBLE, empty.visibility)
        // These entries go to the event log, which the second activity reads when it opens; the
        // first activity stays open until close().
        first.log("profile updated")
        first.log("switched node")

        val second = open()
        // The list shows the newest entry first.
        assertEquals(listOf("switched node", "profile updated"), rows(second))
        val emptyAgain = (second.findViewById<View>(R.id.clearView).parent as LinearLayout).getChildAt(1)
        assertEquals(View.GONE, emptyAgain.visibility)

        second.findViewById<View>(R.id.clearView).performClick()
        // Clearing finishes asynchronously, so the test polls instead of asserting at once.
        TestHost.waitUntil { rows(second).isEmpty() }
        assertEquals(View.VISIBLE, emptyAgain.visibility)
    }

    @Test
    fun surfaceInsetsBecomeTheLayoutsPaddings() {
        val activity = open()
        val design = activity.design!!
        // The assertions below give the mapping: 3 becomes paddingStart and 5 paddingEnd of the
        // design root, 7 the bottom padding of the content, and 24 the content's top padding plus
        // the toolbar height.
        design.surface.insets = Insets(3, 24, 5, 7)
        TestHost.idle()
        val content = activity.findViewById<View>(R.id.clearView).parent as View
        val toolbar = activity.resources.getDimension(R.dimen.toolbar_height).toInt()
        assertEquals(24 + toolbar, content.paddingTop)
        assertEquals(7, content.paddingBottom)
        assertEquals(3, design.root.paddingStart)
        assertEquals(5, design.root.paddingEnd)
    }

    @Test
    fun switchPreferenceWritesItsStoreValueAndCallsItsListener() {
        val activity = open()
        val store = UiStore(activity)
        var changes = 0
        val screen = preferenceScreen(activity) {
            // The property reference lets the switch both read and write store.smartAccelEnabled;
            // the title is only a label.
            switch(value = store::smartAccelEnabled, title = R.string.message_center) {
                listener = OnChangedListener { changes++ }
            }
        }
        val switch = screen.root.findViewById<SwitchMaterial>(R.id.switch_view)
        // The unchecked start depends on the store holding no saved value at the start of the
        // test.
        assertEquals(false, switch.isChecked)
        // The click goes to the preference row, not the switch view itself.
        screen.root.getChildAt(0).performClick()
        assertEquals(true, store.smartAccelEnabled)
        // A fresh UiStore seeing true shows the value was persisted, not only held by the first
        // store.
        assertEquals(true, UiStore(activity).smartAccelEnabled)
        assertEquals(1, changes)
    }

    /**
     * The activity never sets a design, so it is launched with withDesign = false. main() adds
     * every event it receives until its coroutine is cancelled.
     */
    class EventActivity : BaseActivity<MessageCenterDesign>() {
        val seen = mutableListOf<Event>()

        override suspend fun main() {
            while (isActive) seen += events.receive()
        }
    }

    @Test
    fun clashStartedBroadcastReachesMainAsClashStart() {
        val activity = TestHost.launch(EventActivity::class.java, withDesign = false)
        // setPackage limits delivery to receivers in the app's own package.
        activity.sendBroadcast(Intent(Intents.ACTION_CLASH_STARTED).setPackage(activity.packageName))
        TestHost.waitUntil { BaseActivity.Event.ClashStart in activity.seen }
        // This only checks that, when it is read, no other event came after ClashStart.
        assertEquals(BaseActivity.Event.ClashStart, activity.seen.last())
        activity.sendBroadcast(Intent(Intents.ACTION_CLASH_STOPPED).setPackage(activity.packageName))
        TestHost.waitUntil { BaseActivity.Event.ClashStop in activity.seen }
    }
}
