/*
 * An immutable pairing of a string key with a byte count.
 */
package com.github.kr328.clash.util

data class UsageItem(val key: String, val bytes: Long)
