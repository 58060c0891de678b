package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.util.LatencyCache
import com.github.kr328.clash.util.withClash

/**
 * Tests this node's latency with a 3s timeout and stores the result in [LatencyCache].
 */
internal suspend fun MainDesign.NodeInfo.measureLatency(): Int {
    return (withClash {
        // The timeout is in milliseconds (3000 = 3 s); whatever value returns is cached
        // unfiltered.
        urlTestProxy(3000, name, "http://www.gstatic.com/generate_204")
    }).toInt().also { v -> LatencyCache.put(v, name) }
}
