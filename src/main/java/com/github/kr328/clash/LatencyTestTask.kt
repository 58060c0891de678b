/*
 * Measures one proxy's delay while holding a permit from the shared semaphore, records the result,
 * and reports overall progress on a 0–50 scale.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.util.LatencyCache
import com.github.kr328.clash.util.withClash
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun latencyTestTask(
    semaphore: Semaphore,
    name: String,
    latency: ConcurrentHashMap<String, Int>,
    done: AtomicInteger,
    design: MainDesign,
    total: Int
) {
    semaphore.withPermit {
        val ms = withClash { measureProxyDelay(name) }.toInt()
        LatencyCache.put(ms, name)
        latency[name] = ms
        // Dividing by at least 1 avoids division by zero when total is 0. For example, the 4th of
        // 10 finished tests gives 4*50/10 = 20, and the last gives 50.
        val progress = (done.incrementAndGet() * 50) / total.coerceAtLeast(1)
        design.setTestProgress(progress)
    }
}
