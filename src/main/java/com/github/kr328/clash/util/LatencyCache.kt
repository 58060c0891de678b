/*
 * Stores delay values by string key in a process-wide concurrent map and returns them only while
 * they are no older than maxAgeMs, which defaults to thirty minutes.
 */
package com.github.kr328.clash.util

import java.util.concurrent.ConcurrentHashMap

object LatencyCache {
    private data class Entry(val delayMs: Int, val timestamp: Long)
    private val cache = ConcurrentHashMap<String, Entry>()
    private const val TTL = 30 * 60_000L

    fun get(key: String, maxAgeMs: Long = TTL): Int? {
        val e = cache[key] ?: return null
        // Expired entries stay in the map and simply read as null.
        return if (System.currentTimeMillis() - e.timestamp <= maxAgeMs) e.delayMs else null
    }

    fun put(delayMs: Int, key: String) {
        cache[key] = Entry(delayMs, System.currentTimeMillis())
    }
}
