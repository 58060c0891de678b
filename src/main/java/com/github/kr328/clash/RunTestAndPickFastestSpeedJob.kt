/*
 * Speed-tests one proxy under a shared semaphore, trying each test URL in turn until one gives a
 * positive rate, then adds a capped byte estimate to the shared total, stores the rate or -1, and
 * advances the shared progress.
 */
package com.github.kr328.clash

import com.github.kr328.clash.util.withClash
import com.github.kr328.clash.design.MainDesign
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Semaphore

 class RunTestAndPickFastestSpeedJob(
     private val speedSema: Semaphore,
     private val totalBytes: AtomicLong,
     private val speedResults: ConcurrentHashMap<String, Long>,
     private val name: String,
     private val speedDone: AtomicInteger,
     private val design: MainDesign,
     private val candidates: List<String>,
 ) {
     suspend fun run() {
             speedSema.acquire()
             try {
                 // the first test URL giving a positive rate wins; a failed URL counts as -1
                 val bps = MainActivity.SPEED_URLS_SMART_PICK.firstNotNullOfOrNull { url ->
                     val r = try {
                         // An exception becomes -1, which takeIf turns into null, so the next URL
                         // is tried.
                         withClash { speedTest(name, url) }
                     } catch (e: Exception) {
                         -1L
                     }
                     r.takeIf { it > 0 }
                 } ?: -1L
                 // credit this server's estimated bytes (bps × 3000 ÷ 1000), capped at 2 MiB
                 if (bps > 0) totalBytes.addAndGet((bps * 3000L / 1000L).coerceAtMost(2_097_152L))
                 speedResults[name] = bps
                 val done = speedDone.incrementAndGet()
                 // Progress runs from 50 to 100 by integer math: 3 of 4 candidates done gives 50 +
                 // 150/4 = 87.
                 val prog = 50 + (50 * done / candidates.size.coerceAtLeast(1))
                 design.setTestProgress(prog)
             } finally {
                 speedSema.release()
             }
    }
}
