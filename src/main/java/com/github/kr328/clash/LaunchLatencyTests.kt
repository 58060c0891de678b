/*
 * Starts one IO coroutine per proxy name in the caller's scope. All of them share the semaphore,
 * latency map and done counter, so the semaphore's permits cap how many run at once.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun CoroutineScope.launchLatencyTests(
    toTest: List<String>,
    semaphore: Semaphore,
    latency: ConcurrentHashMap<String, Int>,
    done: AtomicInteger,
    design: MainDesign,
    total: Int
) {
    // Returns right after launching. The tests finish later as children of the receiver scope, so
    // callers must wait on that scope to see complete results.
    toTest.forEach { name ->
        launch(Dispatchers.IO) {
            latencyTestTask(semaphore, name, latency, done, design, total)
        }
    }
}
