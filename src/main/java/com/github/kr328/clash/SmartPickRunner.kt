/*
 * Runs the test-and-pick pass, and clears smartPickJob afterwards, even after cancellation or
 * failure.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign

internal suspend fun smartPickRunner(activity: MainActivity, design: MainDesign) {
    try {
        activity.runTestAndPickFastest(design)
    } finally {
        activity.smartPickJob = null
    }
}
