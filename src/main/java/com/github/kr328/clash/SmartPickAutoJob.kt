/*
 * Coroutine body for the automatic smart pick launched on profile load.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign

internal suspend fun smartPickAutoJob(activity: MainActivity, design: MainDesign) {
    activity.maybeAutoSmartPick(design)
}
