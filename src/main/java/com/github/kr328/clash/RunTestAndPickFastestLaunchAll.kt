/*
 * Starts one speed-test coroutine per candidate on the IO dispatcher, all sharing one semaphore,
 * byte counter, results map and done counter. run returns without waiting for them; each job's
 * semaphore permit limits how many test at once, and an empty list launches nothing.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

 class RunTestAndPickFastestLaunchAll(
     private val candidates: List<String>,
     private val speedSema: Semaphore,
     private val totalBytes: AtomicLong,
     private val speedResults: ConcurrentHashMap<String, Long>,
     private val speedDone: AtomicInteger,
     private val design: MainDesign,
 ) {
     fun run(scope: CoroutineScope) {
         for (name in candidates) {
            scope.launch(Dispatchers.IO) {
                RunTestAndPickFastestSpeedJob(speedSema, totalBytes, speedResults, name, speedDone, design, candidates).run()
            }
        }
    }
}
