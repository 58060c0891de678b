/*
 * Gives every screen one coroutine that runs main() from onCreate until onDestroy cancels the
 * scope, then runs the deferred blocks. Lifecycle callbacks and engine broadcasts become
 * payload-free Event values in an unbounded channel, which main() selects on alongside its
 * design's requests. main() must call setContentDesign to attach its design and feed it system-bar
 * insets. The other helpers cover activity results, an event log in shared preferences and a
 * connectivity check.
 */
package com.github.kr328.clash

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.github.kr328.clash.design.Design
import com.github.kr328.clash.design.store.UiStore
import com.github.kr328.clash.design.ui.Insets
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.service.util.getClashDir
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume

abstract class BaseActivity<D : Design<*>> : AppCompatActivity(), CoroutineScope by MainScope(), Broadcasts.Observer {
    // the order fixes the ordinals MainEventHandler and NodeTestActivity compare with
    enum class Event {
        ServiceRecreated,
        ActivityStart,
        ActivityStop,
        ClashStop,
        ClashStart,
        ProfileLoaded,
        ProfileChanged,
        ProfileUpdateCompleted,
        ProfileUpdateFailed,
    }

    /**
     * Unbounded, so trySend from the callbacks never fails for lack of room; an event carries no
     * payload, so its receiver re-queries whatever state it needs.
     */
    val events = Channel<Event>(Channel.UNLIMITED)
    var design: D? = null
        private set
    val uiStore by lazy { UiStore(this) }
    val clashDir: File get() = getClashDir(this)

    private val defers = mutableListOf<suspend () -> Unit>()

    abstract suspend fun main()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Remote.launch(this)
        // Registers for the Observer callbacks below; onDestroy removes the registration before it
        // cancels the scope.
        Remote.broadcasts.addObserver(this)
        launch {
            try {
                main()
            } finally {
                // Deferred blocks run last-registered first, even after cancellation, and a
                // failing block is swallowed so the rest still run.
                withContext(NonCancellable) { defers.asReversed().forEach { runCatching { it() } } }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        events.trySend(Event.ActivityStart)
    }

    override fun onStop() {
        super.onStop()
        events.trySend(Event.ActivityStop)
    }

    override fun onDestroy() {
        Remote.broadcasts.removeObserver(this)
        // Cancelling the scope ends main(), so deferred work runs whenever the activity is
        // finished or recreated.
        cancel()
        super.onDestroy()
    }

    suspend fun setContentDesign(design: D) {
        this.design = design
        setContentView(design.root)
        // the design lays itself out inside the system bars through its surface's insets
        ViewCompat.setOnApplyWindowInsetsListener(design.root) { _, compat ->
            val bars = compat.getInsets(WindowInsetsCompat.Type.systemBars())
            // Insets are stored as start, top, end, bottom: in right-to-left layout a right bar of
            // 48 becomes the first value and the left bar the third.
            val rtl = design.root.layoutDirection == android.view.View.LAYOUT_DIRECTION_RTL
            design.surface.insets = Insets(
                if (rtl) bars.right else bars.left, bars.top, if (rtl) bars.left else bars.right, bars.bottom,
            )
            // Returned unconsumed, so child views still receive the same insets.
            compat
        }
        ViewCompat.requestApplyInsets(design.root)
    }

    fun defer(block: suspend () -> Unit) {
        defers += block
    }

    /**
     * Registers a one-off launcher under a random key and suspends until its result arrives. The
     * launcher is unregistered on result or on cancellation, and a result is delivered only while
     * the caller still waits.
     */
    suspend fun <I, O> startActivityForResult(contract: ActivityResultContract<I, O>, input: I): O =
        suspendCancellableCoroutine { cont ->
            var launcher: androidx.activity.result.ActivityResultLauncher<I>? = null
            launcher = activityResultRegistry.register(UUID.randomUUID().toString(), contract) {
                launcher?.unregister()
                if (cont.isActive) cont.resume(it)
            }
            cont.invokeOnCancellation { launcher.unregister() }
            launcher.launch(input)
        }

    // Appends {ts, msg} to the event log the message center shows.
    fun log(text: String) {
        val prefs = applicationContext.getSharedPreferences("event_log", MODE_PRIVATE)
        // A missing or unreadable stored array is replaced by a new empty one.
        val entries = runCatching { JSONArray(prefs.getString("entries", "[]")) }.getOrDefault(JSONArray())
        entries.put(JSONObject().put("ts", System.currentTimeMillis()).put("msg", text))
        prefs.edit().putString("entries", entries.toString()).apply()
    }

    fun isDeviceOnline(context: Context = this): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // True only when an active network exists and reports internet capability; that capability
        // does not show the network has been validated.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    override fun onServiceRecreated() {
        events.trySend(Event.ServiceRecreated)
    }

    override fun onStarted() {
        events.trySend(Event.ClashStart)
    }

    /**
     * The stop cause here, and the update uuid or reason below, are dropped; only the event kind
     * reaches main().
     */
    override fun onStopped(cause: String?) {
        events.trySend(Event.ClashStop)
    }

    override fun onProfileChanged() {
        events.trySend(Event.ProfileChanged)
    }

    override fun onProfileLoaded() {
        events.trySend(Event.ProfileLoaded)
    }

    override fun onProfileUpdateCompleted(uuid: UUID?) {
        events.trySend(Event.ProfileUpdateCompleted)
    }

    override fun onProfileUpdateFailed(uuid: UUID?, reason: String?) {
        events.trySend(Event.ProfileUpdateFailed)
    }
}
