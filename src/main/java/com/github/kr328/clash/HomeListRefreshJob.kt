package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign

/**
 * Passes false, so this single refresh asks for no retry.
 */
internal suspend fun homeListRefreshJob(activity: MainActivity, design: MainDesign) {
    activity.refreshHomeList(design, false)
}
