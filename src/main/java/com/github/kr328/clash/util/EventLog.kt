/*
 * Declares only a nested record that pairs a long timestamp with a message string.
 */
package com.github.kr328.clash.util

class EventLog {
    data class Entry(val timestamp: Long, val message: String)
}
