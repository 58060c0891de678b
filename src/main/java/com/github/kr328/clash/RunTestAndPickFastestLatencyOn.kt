/*
 * Tests one proxy's latency while holding a permit of the shared semaphore, which caps how many
 * tests run at once, then stores the result in LatencyCache and in the caller's shared map.
 */
package com.github.kr328.clash

import com.github.kr328.clash.util.withClash
import com.github.kr328.clash.util.LatencyCache
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Semaphore

 class RunTestAndPickFastestLatencyOn(
     private val semaphore: Semaphore,
     private val name: String,
     private val latency: ConcurrentHashMap<String, Int>,
 ) {
     suspend fun run() {
        semaphore.acquire()
        try {
            // The Long result is narrowed to Int for both stores.
            val ms = withClash { with(RunTestAndPickFastestLatencyMs(name)) { run() } }.toInt()
            LatencyCache.put(ms, name)
            latency[name] = ms
        } finally {
            // Released in finally so an exception never leaks a semaphore permit.
            semaphore.release()
        }
    }
}
