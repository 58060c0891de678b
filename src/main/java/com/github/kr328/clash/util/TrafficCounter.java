/*
 * A process-wide atomic byte tally that add only raises, because it ignores zero and negative
 * amounts.
 */
package com.github.kr328.clash.util;

import java.util.concurrent.atomic.AtomicLong;

public abstract class TrafficCounter {
    public static final AtomicLong extraBytes = new AtomicLong(0L);

    public static final void add(long bytes) {
        if (bytes <= 0) {
            return;
        }
        extraBytes.addAndGet(bytes);
    }
}
