/*
 * Reacts to activity events by refreshing the main screen's status, current proxy, traffic quota
 * and home list for the listed ordinals, and ignores all other ordinals. On a Clash start or stop
 * it first zeroes TrafficCounter.extraBytes. On ProfileLoaded it fills the activity's shared
 * smartPickJob slot with an automatic pick.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.util.TrafficCounter
import kotlinx.coroutines.launch

internal suspend fun mainEventHandler(activity: MainActivity, design: MainDesign, event: BaseActivity.Event) {
    when (event.ordinal) {
        0, 1, 3, 4, 5, 6, 7 -> {
            if (event == BaseActivity.Event.ClashStop || event == BaseActivity.Event.ClashStart) {
                TrafficCounter.extraBytes.set(0)
            }
            activity.fetch(design)
            activity.fetchCurrentProxy(design)
            activity.fetchTrafficQuota(design)
            activity.launch {
                homeListRefreshJob(activity, design)
            }
            // Start an automatic smart pick on profile load unless one is already running.
            if (event == BaseActivity.Event.ProfileLoaded) {
                // The check is true when the slot is null or the job has finished, so a pick that
                // is still running is never duplicated.
                if (activity.smartPickJob?.isActive != true) {
                    activity.smartPickJob = activity.launch {
                        smartPickAutoJob(activity, design)
                    }
                }
            }
        }
        else -> Unit
    }
}
