/*
 * A learned set of strings is held in a volatile cache, in the "flyer_smart_accel" preferences and
 * in smart_direct.txt with one entry per line. learned loads the preferences only once and then
 * returns the cache. setLearned updates the cache, the preferences and the file together.
 */
package com.github.kr328.clash.util

import android.content.Context

import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ConcurrentLinkedQueue

object SmartAccel {

    fun learned(context: Context): Set<String> {
        val cached = cache
        if (cached != null) return cached
        val raw = context.getSharedPreferences("flyer_smart_accel", Context.MODE_PRIVATE)
            .getStringSet("learned", emptySet())
            ?.toSet() ?: emptySet()
        cache = raw
        return raw
    }

    fun setLearned(context: Context, set: Set<String>) {
        // The snapshot is copied, so later changes to the caller's set do not reach the cache.
        val snapshot = set.toSet()
        cache = snapshot
        context.getSharedPreferences("flyer_smart_accel", Context.MODE_PRIVATE)
            .edit().putStringSet("learned", HashSet(snapshot)).apply()
        writeRulesFile(context, snapshot)
    }

    /**
     * Because the field is volatile, a set published by setLearned on one thread is seen by
     * readers on other threads.
     */
    @Volatile
    var cache: Set<String>? = null

    val candidates = ConcurrentLinkedQueue<String>()
    val queued = Collections.synchronizedSet(HashSet<String>())

    fun writeRulesFile(context: Context, set: Set<String>) {
        // Any failure writing the file is swallowed, and the cache and preferences keep the new
        // set anyway.
        runCatching {
            val dir = com.github.kr328.clash.service.util.getClashDir(context)
            java.io.File(dir, "smart_direct.txt").writeText(set.joinToString("\n"))
        }
    }
}
