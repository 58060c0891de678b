/*
 * Drives the app from its launcher intent and saves a record of each screen it reaches. It binds
 * the service through TestHost, opens the launcher activity, taps the settings button and then a
 * row of the settings list. Each tap only records an intent in Robolectric's list of started
 * activities, and next() turns the next intent that names a component into a real activity. open()
 * then lays that activity out at 1080×2000 and writes a text tree of its visible views and a PNG
 * drawn with native graphics.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

// The start command (README): the app from its launcher activity, through the real service and
// the engine stand-in; each screen it opens is written under target/screens as text and PNG.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * The path is relative to the working directory the tests run in; mkdirs runs each time an
     * instance is created and is harmless when the folder exists.
     */
    private val out = File("target/screens").apply { mkdirs() }

    @Test
    fun start() {
        // This must come before the launcher activity is built, because it registers
        // RemoteService's binder for bindService and launches Remote.
        val app = TestHost.bind()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val home = open(launcher, "1-home")
        // the settings button, then the message center row of the settings screen
        click(home.window.decorView, home.getString(io.flyer.client.R.string.settings))
        val settings = next(home, "2-settings") ?: return
        val rows = (settings.findViewById<View>(io.flyer.client.R.id.scroll_root) as ViewGroup).getChildAt(0) as ViewGroup
        // Child 10 is the eleventh row of the settings list, so adding, removing or reordering a
        // row above it makes this click open a different screen.
        rows.getChildAt(10).performClick()
        next(settings, "3-messages")
    }

    private fun click(root: View, description: String) {
        val found = ArrayList<View>()
        // This matches content descriptions, not visible text. first() throws
        // NoSuchElementException when no view carries the description.
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.first().performClick()
    }

    private fun next(from: Activity, name: String): Activity? {
        // the notification permission request is not a screen of the app
        var intent: Intent? = null
        TestHost.waitUntil {
            // The sequence drains started intents until it finds one with a component. Intents
            // without a component, such as the permission request, are consumed and dropped, and
            // the sequence ends when Robolectric has no more started activities.
            intent = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component != null }
            intent != null
        }
        // waitUntil throws on timeout, so the intent is set whenever this line is reached.
        return open(intent!!, name)
    }

    private fun open(intent: Intent, name: String): Activity {
        // Only explicit intents work here, and only for activity classes on the test classpath.
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // Every screen is expected to be a BaseActivity; any other activity fails this cast. The
        // wait lasts until its design is set, or 10 seconds.
        TestHost.waitUntil { (activity as BaseActivity<*>).design != null }
        // Twenty rounds of 25 ms (about half a second of real time) while idling the main looper
        // let posted work and coroutines settle before the snapshot.
        repeat(20) { Thread.sleep(25); TestHost.idle() }
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2000)
        File(out, "$name.txt").writeText(describe(root, 0))
        val bitmap = Bitmap.createBitmap(1080, 2000, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen $name: target/screens/$name.txt, .png")
        return activity
    }

    private fun describe(view: View, depth: Int): String {
        // Views that are INVISIBLE or GONE are left out together with their whole subtree.
        if (view.visibility != View.VISIBLE) return ""
        // Only TextViews with non-empty text get a quoted text after the class name.
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        val line = "  ".repeat(depth) + view.javaClass.simpleName + text + "\n"
        val children = (view as? ViewGroup)?.let { g -> (0 until g.childCount).joinToString("") { describe(g.getChildAt(it), depth + 1) } } ?: ""
        return line + children
    }
}
