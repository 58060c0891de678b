/*
 * Measures the latency of every leaf proxy node and reports each result to the design as it
 * arrives. runTests shows a spinning state, fetches the leaf names and goes back to idle at once
 * if there are none. Otherwise runLeafTests starts one IO coroutine per leaf, and all of them
 * share the semaphore, the latency map and the done counter. coroutineScope makes runTests wait
 * for every test before it merges positive cached latencies and sets the idle state.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.NodeTestDesign
import com.github.kr328.clash.util.LatencyCache
import com.github.kr328.clash.util.TrafficCounter
import com.github.kr328.clash.util.withClash

import io.flyer.client.R

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

private suspend fun NodeTestActivity.runLeafTests(
    leaves: List<String>,
    sema: Semaphore,
    latency: ConcurrentHashMap<String, Int>,
    design: NodeTestDesign,
    done: AtomicInteger
) {
    coroutineScope {
        for (n in leaves) {
            launch(Dispatchers.IO) {
                // Each leaf has its own coroutine, but the shared semaphore lets only its permit
                // holders run a test at the same time.
                sema.withPermit {
                    // A failed test is recorded as -1
                    val ms = try {
                        // Any exception thrown by the test falls through to -1.
                        withClash { urlTestProxy(5000, n, "http://www.gstatic.com/generate_204") }.toInt()
                    } catch (e: Exception) {
                        -1
                    }
                    LatencyCache.put(ms, n)
                    // This runs after every test, whether it failed or not.
                    TrafficCounter.add(250L)
                    latency[n] = ms

                    // Update the node's row with the measured latency
                    design.updateRow(n, ms)

                    // The counter is atomic because the coroutines finish on parallel IO threads;
                    // with 10 leaves, the third test to finish reports 3 and 10.
                    val d = done.incrementAndGet()
                    design.setTestRunning(true, getString(R.string.node_test_progress, d, leaves.size))
                }
            }
        }
    }
}

suspend fun NodeTestActivity.runTests(
    design: NodeTestDesign,
) {
    design.setTestRunning(true, getString(R.string.node_test_spinning))

    val leaves = withClash { queryLeaves(this) }

    if (leaves.isEmpty()) {
        design.setTestRunning(false, getString(R.string.node_test_idle))
        return
    }

    // Three permits, so at most three URL tests are in flight at once.
    val sema = Semaphore(3)

    val latency = ConcurrentHashMap<String, Int>()

    val done = AtomicInteger(0)

    runLeafTests(leaves, sema, latency, design, done)
    val allValues = LatencyCache.cache.toMap()
    // Only cached values above zero are merged, so -1 failure markers from the cache are dropped.
    latency.putAll(allValues.filterValues { it > 0 })

    design.setTestRunning(false, getString(R.string.node_test_idle))
}
