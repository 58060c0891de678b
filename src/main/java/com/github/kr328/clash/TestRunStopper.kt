/*
 * Marks the design's test run as no longer running.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign

internal suspend fun testRunStopper(design: MainDesign) {
    design.setTestRunning(false, null)
}
