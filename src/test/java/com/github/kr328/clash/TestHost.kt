package com.github.kr328.clash

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.service.ClashService
import com.github.kr328.clash.service.RemoteService
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

// The host's part that Robolectric leaves out: it creates the services the app binds and starts.
object TestHost {
    fun bind(): Application {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(RemoteService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RemoteService::class.java), service.onBind(null),
        )
        Remote.launch(app)
        idle()
        return app
    }

    fun startClash(): ServiceController<ClashService> =
        Robolectric.buildService(ClashService::class.java).create().startCommand(0, 1).also {
            waitUntil { Remote.broadcasts.clashRunning }
        }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitUntil(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    // A subscription server: each path answers with its body and headers; others with 404.
    fun serve(routes: Map<String, Pair<String, Map<String, String>>>): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val route = routes[exchange.requestURI.path]
                route?.second?.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
                val body = route?.first?.toByteArray() ?: ByteArray(0)
                exchange.sendResponseHeaders(if (route == null) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }

    // A node: a port that accepts connections and answers each with size bytes.
    fun node(size: Int = 0): ServerSocket = ServerSocket(0).also { server ->
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    socket.use {
                        runCatching {
                            if (size > 0) it.getInputStream().read(ByteArray(4096))
                            it.getOutputStream().write(ByteArray(size))
                        }
                    }
                }
            }
        }
    }

    fun profileYaml(vararg nodes: Pair<String, Int>): String = buildString {
        append("mode: rule\nproxies:\n")
        nodes.forEach { (name, port) -> append("  - {name: $name, type: ss, server: 127.0.0.1, port: $port}\n") }
        append("proxy-groups:\n  - name: Proxy\n    type: select\n    proxies: [${nodes.joinToString { it.first }}]\n")
        append("rules:\n  - MATCH,Proxy\n")
    }
}
