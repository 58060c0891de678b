/*
 * Tests DnsCandidates.pickFastest and LatencyCache. Probes that return null are dropped, equal
 * times go to the earlier entry of ALL, and all-null probes give null. A cache entry older than
 * maxAgeMs reads as null, and a new put refreshes it.
 */
package com.github.kr328.clash.util

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilTest {
    @Test
    fun pickFastestDropsFailedProbesAndKeepsTheEarlierOfEqualTimes() = runBlocking {
        val all = DnsCandidates.ALL
        val times = mapOf(all[0].doh to null, all[2].doh to 40L, all[5].doh to 40L, all[6].doh to 90L)
        // all[2] and all[5] both take 40 ms, and the earlier one must win. Entries not in the map
        // probe as null, and the 5 ms delay makes every probe suspend.
        assertEquals(all[2], DnsCandidates.pickFastest { delay(5); times[it] })
        assertNull(DnsCandidates.pickFastest { null })
    }

    @Test
    fun latencyCacheForgetsAnEntryOlderThanItsAgeLimit() {
        LatencyCache.put(120, "node-a")
        assertEquals(120, LatencyCache.get("node-a"))
        Thread.sleep(30)
        // After a 30 ms sleep, the entry is older than the 10 ms limit.
        assertNull(LatencyCache.get("node-a", maxAgeMs = 10))
        LatencyCache.put(80, "node-a")
        assertEquals(80, LatencyCache.get("node-a", maxAgeMs = 10))
    }
}
