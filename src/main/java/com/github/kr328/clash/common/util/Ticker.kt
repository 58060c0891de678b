/*
 * Each send suspends until a receiver takes the tick, so the delay starts only after the tick is
 * taken and unread ticks never pile up.
 */
package com.github.kr328.clash.common.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.delay

// Ticks at once, then every periodMs, until the scope ends.
fun CoroutineScope.ticker(periodMs: Long): ReceiveChannel<Unit> = produce {
    while (true) {
        send(Unit)
        delay(periodMs)
    }
}
