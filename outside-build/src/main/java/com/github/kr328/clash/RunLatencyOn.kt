package com.github.kr328.clash

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/** Runs measureLatency on every name in [names], each on its own IO coroutine sharing [sema]. */
fun CoroutineScope.runLatencyOn(names: List<String>, sema: Semaphore, latency: ConcurrentHashMap<String, Long>) {
    // Returns without waiting for any launch; results arrive concurrently, hence the
    // ConcurrentHashMap.
    for (name in names) launch(Dispatchers.IO) { measureLatency(sema, name, latency) }
}
