package com.github.kr328.clash

import com.github.kr328.clash.util.withClash
import com.github.kr328.clash.util.LatencyCache
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Semaphore

 class RunTestAndPickFastestLatencyOn(
     private val sema2: Semaphore,
     private val name: String,
     private val latency: ConcurrentHashMap<String, Int>,
 ) {
     suspend fun run() {
        sema2.acquire()
        try {
            // The Long result is narrowed to Int before it is cached.
            val ms = withClash { with(RunTestAndPickFastestLatencyMs(name)) { run() } }.toInt()
            LatencyCache.put(ms, name)
            latency[name] = ms
        } finally {
            // Released in finally so an exception never leaks a sema2 permit.
            sema2.release()
        }
    }
}
