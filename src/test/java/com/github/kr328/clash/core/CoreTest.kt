/*
 * Checks that ConfigurationOverride and ProxyGroup come back unchanged from a Parcel. roundTrip
 * writes, rewinds to position 0 and reads, and it recycles the parcel even when the read throws.
 * The group is not read through a CREATOR: it is read field by field in the order the client proxy
 * uses, which is the type ordinal, then the proxy slice, then the now string.
 */
package com.github.kr328.clash.core

import android.os.Parcel
import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxyGroup.SliceProxyList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private fun <T> roundTrip(write: (Parcel) -> Unit, read: (Parcel) -> T): T {
        val parcel = Parcel.obtain()
        try {
            write(parcel)
            // Without rewinding, reads would start at the end of the written data.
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
        // fallback was never set, so the round trip must keep it null rather than turn it into an
        // empty list.
        assertNull(back.dns.fallback)
        assertEquals(false, back.unifiedDelay)

        val node = Proxy("hk-1", "hk-1", "h:1", Proxy.Type.Trojan, 42)
        val group = ProxyGroup(Proxy.Type.Selector, listOf(node, Proxy("DIRECT", "DIRECT", "", Proxy.Type.Direct, 0)), null)
        // the expression IClashManagerProxy.queryProxyGroup reads a reply with
        val read = roundTrip({ group.writeToParcel(it) }) { response ->
            ProxyGroup(Proxy.Type.values()[response.readInt()], SliceProxyList(response), response.readString())
        }
        assertEquals(Proxy.Type.Selector, read.type)
        // Comparing against the original entries relies on Proxy's equality.
        assertEquals(listOf(node, group.proxies[1]), read.proxies.toList())
        // The group was built with a null now, and the reply reads an empty string, so a null now
        // is expected to travel as "".
        assertEquals("", read.now)
    }
}
