/*
 * Asks the activity to fetch current traffic into the design.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign

internal suspend fun trafficFetcher(activity: MainActivity, design: MainDesign, bytes: Long) {
    activity.fetchTraffic(design)
}
