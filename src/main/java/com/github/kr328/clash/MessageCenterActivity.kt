/*
 * Shows a list of logged events read from the "event_log" shared preferences and lets the user
 * clear it. It renders once on open, then waits on the design's requests and re-renders after each
 * CLEAR.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.MessageCenterDesign
import com.github.kr328.clash.util.EventLog
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.select
import org.json.JSONArray

class MessageCenterActivity : BaseActivity<MessageCenterDesign>() {

    override suspend fun main() {
        val design = MessageCenterDesign(this)
        setContentDesign(design)

        // Populate from persisted log immediately on open
        refresh(design)

        // Each pass suspends until an activity event or a design request arrives; events are
        // consumed without effect.
        while (isActive) {
            select<Unit> {
                events.onReceive { }
                design.requests.onReceive { req ->
                    when (req) {
                        MessageCenterDesign.Request.CLEAR -> {
                            // clear() removes every key in "event_log", not only "entries";
                            // apply() updates the in-memory values at once, so the following
                            // refresh reads an empty log.
                            applicationContext.getSharedPreferences("event_log", MODE_PRIVATE)
                                .edit().clear().apply()
                            refresh(design)
                        }
                    }
                }
            }
        }
    }

    suspend fun refresh(design: MessageCenterDesign) {
        val prefs = applicationContext.getSharedPreferences("event_log", MODE_PRIVATE)
        val json = prefs.getString("entries", "[]") ?: "[]"
        // Unparseable stored JSON is treated as an empty log
        val arr = try {
            JSONArray(json)
        } catch (_: Exception) { null }
        // Rows come out in reverse of stored order: stored entries a, b, c render as c, b, a.
        val entries = if (arr == null) emptyList() else {
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                EventLog.Entry(
                    timestamp = obj.getLong("ts"),
                    message   = obj.getString("msg"),
                )
            }.reversed()
        }

        design.render(entries.map { MessageCenterDesign.RowData(it.message, it.timestamp) })
    }
}
