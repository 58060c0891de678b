package com.github.kr328.clash.core

import android.os.Parcel
import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxyGroup.SliceProxyList
import com.github.kr328.clash.core.model.ProxySort
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun <T> roundTrip(write: (Parcel) -> Unit, read: (Parcel) -> T): T {
        val parcel = Parcel.obtain()
        try {
            write(parcel)
            parcel.setDataPosition(0)
            return read(parcel)
        } finally {
            parcel.recycle()
        }
    }

    @Test
    fun overrideAndGroupSurviveTheParcelInTheProxysReadOrder() {
        val o = ConfigurationOverride().apply {
            dns.enable = true
            dns.nameServer = listOf("https://doh.test/dns-query")
            unifiedDelay = false
        }
        val back = roundTrip({ o.writeToParcel(it, 0) }) { ConfigurationOverride.CREATOR.createFromParcel(it) }
        assertEquals(true, back.dns.enable)
        assertEquals(listOf("https://doh.test/dns-query"), back.dns.nameServer)
        assertNull(back.dns.fallback)
        assertEquals(false, back.unifiedDelay)

        val node = Proxy("hk-1", "hk-1", "h:1", Proxy.Type.Trojan, 42)
        val group = ProxyGroup(Proxy.Type.Selector, listOf(node, Proxy("DIRECT", "DIRECT", "", Proxy.Type.Direct, 0)), null)
        // the expression IClashManagerProxy.queryProxyGroup reads a reply with
        val read = roundTrip({ group.writeToParcel(it) }) { response ->
            ProxyGroup(Proxy.Type.values()[response.readInt()], SliceProxyList(response), response.readString())
        }
        assertEquals(Proxy.Type.Selector, read.type)
        assertEquals(listOf(node, group.proxies[1]), read.proxies.toList())
        assertEquals("", read.now)
    }

    @Test
    fun packedTrafficTotalDecodesToTheBytesCounted() {
        val payload = 300_000
        val server = ServerSocket(0)
        thread {
            server.accept().use {
                it.getInputStream().read(ByteArray(4096))
                it.getOutputStream().write(ByteArray(payload))
            }
        }
        val profile = File(folder.root, "p.yaml").apply {
            writeText("proxies:\n  - {name: n1, type: ss, server: 127.0.0.1, port: ${server.localPort}}\nproxy-groups:\n  - {name: G, type: select, proxies: [n1]}\n")
        }
        Clash.initialize(folder.newFolder("home"))
        Clash.load(profile)
        val before = unpack(Clash.queryTrafficTotal())
        Clash.speedTest("G", "http://speed.test/file", 1 shl 20)
        server.close()
        // the request written and the payload read
        val request = "GET /file HTTP/1.1\r\nHost: speed.test\r\nConnection: close\r\n\r\n".length
        assertEquals((payload + request).toLong(), unpack(Clash.queryTrafficTotal()) - before)
        assertEquals("", Clash.queryGroup("missing", ProxySort.Default).now)
    }

    // MainActivity.unpackTrafficBytes
    private fun unpack(packed: Long): Long {
        fun scale(value: Long): Long {
            val unit = (value ushr 30) and 3L
            val amount = value and 0x3fffffffL
            return when (unit) {
                1L -> amount * 1024L / 100L
                2L -> amount * 1048576L / 100L
                3L -> amount * 1073741824L / 100L
                else -> amount
            }
        }
        return scale(packed ushr 32) + scale(packed and 0xffffffffL)
    }
}
