/*
 * Provides the service plumbing Robolectric leaves out, plus local servers and profiles the tests
 * need. bind() registers RemoteService for bindService and launches Remote. launch() and
 * startClash() build activities and ClashService and keep their controllers so that close(), run
 * after each test, destroys them. waitUntil() polls a condition while advancing the main looper,
 * and the other helpers use it to wait for asynchronous work; its timeout message includes the
 * app's event log. serve(), node() and profileYaml() build a loopback HTTP subscription server,
 * TCP nodes and a profile that points at them.
 */
package com.github.kr328.clash

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONArray
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import android.content.ComponentName
import android.os.Looper
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.service.ClashService
import com.github.kr328.clash.service.RemoteService
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.net.InetSocketAddress
import java.time.Duration
import java.net.ServerSocket
import kotlin.concurrent.thread

// The host's part that Robolectric leaves out: it creates the services the app binds and starts.
object TestHost {
    /**
     * Controllers stay here until close() destroys them; nothing else removes them.
     */
    private val started = ArrayList<ServiceController<ClashService>>()
    private val opened = ArrayList<ActivityController<*>>()

    // Closes what a test left open or running (an @After of each test class).
    fun close() {
        (opened + started).forEach { runCatching { it.destroy() } }
        // The lists are emptied so that a second close() does not destroy the same controllers
        // again.
        opened.clear()
        started.clear()
        // This runs what the destroy calls posted on the main looper before the next test starts.
        idle()
    }

    fun bind(): Application {
        val app = RuntimeEnvironment.getApplication()
        // the VPN consent is given unless a test asks for it
        ShadowVpnService.setPrepareResult(null)
        // One RemoteService instance is created here, and its binder is handed out for every
        // bindService call to that component during the test.
        val service = Robolectric.buildService(RemoteService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RemoteService::class.java), service.onBind(null),
        )
        // This runs only after the binder is registered; idle() then runs the work the launch
        // posted to the main looper.
        Remote.launch(app)
        idle()
        return app
    }

    /**
     * Pass withDesign = false for activities that never set a design; otherwise the call waits up
     * to 10 seconds for design to be set.
     */
    fun <T : BaseActivity<*>> launch(type: Class<T>, intent: Intent? = null, withDesign: Boolean = true): T =
        Robolectric.buildActivity(type, intent).also { opened += it }.setup().get().also { activity ->
            waitUntil { !withDesign || activity.design != null }
            idle()
        }

    /**
     * The command is started with flags 0 and startId 1, and the call returns only once Remote
     * reports that clash is running, or it times out.
     */
    fun startClash(): ServiceController<ClashService> =
        Robolectric.buildService(ClashService::class.java).create().startCommand(0, 1).also {
            started += it
            waitUntil { Remote.broadcasts.clashRunning }
        }

    /**
     * This runs every main-looper task that is due now, without moving the looper's clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Robolectric's network has no capabilities until a test gives it internet access.
    fun online(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // The new capabilities hold only NET_CAPABILITY_INTERNET and are attached to the active
        // network only.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    // The text of the newest snackbar a design shows, if any.
    fun toast(activity: Activity): String? {
        // The search is depth-first, so the last snackbar text in tree order counts as the newest.
        fun find(view: View): List<TextView> = when {
            view.id == com.google.android.material.R.id.snackbar_text -> listOf(view as TextView)
            view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
            else -> emptyList()
        }
        return find(activity.window.decorView).lastOrNull()?.text?.toString()
    }

    /**
     * This reads the "entries" key of the "event_log" preferences as a JSON array of objects with
     * a "msg" field. An absent key gives an empty list, and malformed JSON throws.
     */
    fun eventLog(context: Context): List<String> = JSONArray(
        context.getSharedPreferences("event_log", Context.MODE_PRIVATE).getString("entries", "[]"),
    ).let { a -> List(a.length()) { a.getJSONObject(it).getString("msg") } }

    fun waitUntil(seconds: Int = 10, condition: () -> Boolean) {
        // The default limit is 10 seconds.
        val end = System.currentTimeMillis() + seconds * 1000
        // The condition is checked first, so a condition that already holds returns at once
        // without idling.
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; event log: ${eventLog(RuntimeEnvironment.getApplication())}" }
            // the main looper's clock moves with real time, so delays on the main thread pass
            Thread.sleep(10)
            // Advancing the looper 10 ms after each 10 ms sleep keeps its clock roughly in step
            // with wall time, so postDelayed work comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    // A subscription server: each path answers with its body and headers; others with 404.
    fun serve(routes: Map<String, Pair<String, Map<String, String>>>): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val route = routes[exchange.requestURI.path]
                route?.second?.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
                val body = route?.first?.toByteArray() ?: ByteArray(0)
                // A length of -1 means no body. A 404 always sends -1, and so does a route whose
                // body is empty.
                exchange.sendResponseHeaders(if (route == null) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }

    // A node: a port that accepts connections and answers each with size bytes, in ten parts
    // pauseMs apart when pauseMs > 0.
    fun node(size: Int = 0, pauseMs: Long = 0): ServerSocket = ServerSocket(0).also { server ->
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    socket.use {
                        runCatching {
                            // When size > 0, one read of up to 4096 bytes waits for the client's
                            // request before any answer. With size 0 the node writes nothing and
                            // closes each connection at once.
                            if (size > 0) it.getInputStream().read(ByteArray(4096))
                            // For example, size 100,000 with pauseMs 30 gives ten writes of 10,000
                            // bytes, each after a 30 ms sleep, about 300 ms in all. size / 10
                            // truncates, so size 15 sends only 10 bytes.
                            repeat(if (pauseMs > 0) 10 else 1) { _ ->
                                Thread.sleep(pauseMs)
                                it.getOutputStream().write(ByteArray(if (pauseMs > 0) size / 10 else size))
                            }
                        }
                    }
                }
            }
        }
    }

    // Nodes at node.test, which the profile's hosts point at this machine (the app hides nodes
    // whose address is 127.0.0.1 itself).
    fun profileYaml(vararg nodes: Pair<String, Int>, group: String = "Proxy"): String = buildString {
        append("mode: rule\nhosts:\n  node.test: 127.0.0.1\nproxies:\n")
        nodes.forEach { (name, port) -> append("  - {name: $name, type: ss, server: node.test, port: $port}\n") }
        // The select group lists the nodes in the order given, so the first one is selected until
        // a test changes it.
        append("proxy-groups:\n  - name: $group\n    type: select\n    proxies: [${nodes.joinToString { it.first }}]\n")
        // MATCH sends every connection to the group.
        append("rules:\n  - MATCH,$group\n")
    }
}
