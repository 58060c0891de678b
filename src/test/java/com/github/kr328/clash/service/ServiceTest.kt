/*
 * Runs the profile and clash services end to end against loopback servers. It covers a
 * subscription import with a quota header, a failing update that is broadcast with its reason, a
 * speed test that must read every byte from a paced node, and a running service that answers group
 * queries, selections and URL tests. Each test builds its own HTTP server and nodes, imports
 * through withProfile and, where needed, starts ClashService through TestHost. TestHost.close then
 * destroys what was started.
 */
package com.github.kr328.clash.service

import com.github.kr328.clash.TestHost
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.speedTest
import com.github.kr328.clash.util.withClash
import com.github.kr328.clash.util.withProfile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    /**
     * This runs when each test instance is constructed, before any profile or clash call.
     */
    private val app = TestHost.bind()

    /**
     * The profile is created, patched and committed, then read back; the tests expect it to be
     * imported after commit.
     */
    private suspend fun import(url: String): Profile = withProfile {
        val uuid = create(Profile.Type.Url, "Home", url)
        patch(uuid, "Home", url, 0)
        commit(uuid)
        queryByUUID(uuid)!!
    }

    @After
    fun close() = TestHost.close()

    @Test
    fun subscriptionImportsWithNameAndQuotaAndAFailingUpdateSaysWhy() = runBlocking {
        val server = TestHost.serve(mapOf(
            "/sub" to (TestHost.profileYaml("a" to 1) to mapOf("subscription-userinfo" to "upload=10; download=20; total=1000; expire=1767225600")),
        ))
        val profile = import("http://127.0.0.1:${server.address.port}/sub")
        assertTrue(profile.imported)
        assertEquals("Home", profile.name)
        assertEquals(listOf(10L, 20L, 1000L, 1767225600L), listOf(profile.upload, profile.download, profile.total, profile.expire))

        // This profile is created but never committed; update() then fetches /gone, which the
        // server answers with 404.
        val broken = withProfile { create(Profile.Type.Url, "Broken", "http://127.0.0.1:${server.address.port}/gone") }
        withProfile { update(broken) }
        // The failure arrives asynchronously as a broadcast, so the test waits for it for up to 10
        // seconds.
        TestHost.waitUntil { shadowOf(app).broadcastIntents.any { it.action == Intents.ACTION_PROFILE_UPDATE_FAILED } }
        val failed = shadowOf(app).broadcastIntents.first { it.action == Intents.ACTION_PROFILE_UPDATE_FAILED }
        assertEquals(broken.toString(), failed.getStringExtra(Intents.EXTRA_UUID))
        // The reason must match exactly: status code and URL.
        assertEquals("HTTP 404 from http://127.0.0.1:${server.address.port}/gone", failed.getStringExtra(Intents.EXTRA_FAIL_REASON))
        // A failed update leaves the profile not imported.
        assertFalse(withProfile { queryByUUID(broken) }!!.imported)
        server.stop(0)
    }

    @Test
    fun speedTestReadsWhatTheNodeSendsInItsTimeNotAFixedCount() = runBlocking {
        // 100,000 bytes in ten parts 30 ms apart
        val node = TestHost.node(100_000, pauseMs = 30)
        val server = TestHost.serve(mapOf("/sub" to (TestHost.profileYaml("n" to node.localPort) to emptyMap())))
        // The profile is made active before ClashService starts, so the service loads it.
        withProfile { setActive(import("http://127.0.0.1:${server.address.port}/sub")) }
        val service = TestHost.startClash()
        // Timing starts after the service is running, so startup does not count against the rate.
        val started = System.currentTimeMillis()
        val rate = withClash { speedTest("n", "http://files.test/f") }
        // all of it, read in no more than the call's own time
        assertTrue(rate >= 100_000L * 1000 / (System.currentTimeMillis() - started))
        service.destroy()
        node.close()
        server.stop(0)
    }

    @Test
    fun runningServiceAnswersGroupsSelectionsAndUrlTestsThroughTheProxy() = runBlocking {
        val open = TestHost.node()
        // This node is closed at once, so its port refuses connections.
        val closed = TestHost.node().apply { close() }
        val server = TestHost.serve(mapOf("/sub" to (TestHost.profileYaml("up" to open.localPort, "down" to closed.localPort) to emptyMap())))
        withProfile { setActive(import("http://127.0.0.1:${server.address.port}/sub")) }

        val service = TestHost.startClash()
        assertTrue(Remote.broadcasts.clashRunning)
        withClash {
            // The profile's mode is rule, so GLOBAL is listed last.
            assertEquals(listOf("Proxy", "GLOBAL"), queryProxyGroupNames(false))
            // A select group starts with its first member selected.
            assertEquals("up", queryProxyGroup("Proxy", ProxySort.Default).now)
            assertTrue(patchSelector("Proxy", "down"))
            val group = queryProxyGroup("Proxy", ProxySort.Default)
            assertEquals("down", group.now)
            assertEquals(listOf("up", "down"), group.proxies.map { it.name })
            // "up" accepts connections, so its test yields a positive delay.
            assertTrue(urlTestProxy(3000, "up", "http://www.gstatic.com/generate_204") > 0)
            // Testing the group follows its selection to "down", whose port is closed, so the
            // result is 0.
            assertEquals(0L, urlTestProxy(3000, "Proxy", "http://www.gstatic.com/generate_204"))
        }

        service.destroy()
        // Clearing clashRunning needs the main looper to run what the destroy posted.
        TestHost.idle()
        assertFalse(Remote.broadcasts.clashRunning)
        open.close()
        server.stop(0)
    }
}
