/*
 * Dispatches main-screen requests. ToggleStatus starts or stops Clash depending on the running
 * broadcast. OpenSettings opens SettingsActivity. TestAndPickFastest uses the activity's
 * smartPickJob slot, which mainEventHandler also fills and smartPickRunner clears when a run ends.
 * If a job in that slot is still active, the request cancels it; otherwise it starts a new run.
 */
package com.github.kr328.clash

import com.github.kr328.clash.common.util.intent
import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.util.stopClashService
import kotlinx.coroutines.launch

internal suspend fun requestHandler(activity: MainActivity, design: MainDesign, req: MainDesign.Request) {
    when (req) {
        MainDesign.Request.ToggleStatus -> {
            if (Remote.broadcasts.clashRunning) {
                activity.stopClashService()
            } else {
                activity.startClash(design)
            }
        }
        MainDesign.Request.OpenSettings -> activity.startActivity(SettingsActivity::class.intent)
        MainDesign.Request.TestAndPickFastest -> {
            val existing = activity.smartPickJob
            // A TestAndPickFastest request while a pick is active cancels that pick instead of starting
            // another.
            if (existing != null && existing.isActive) {
                existing.cancel()
                activity.smartPickJob = null
                // Resets the design's test-running state right after the cancel.
                activity.launch { testRunStopper(design) }
            } else {
                activity.smartPickJob = activity.launch {
                    smartPickRunner(activity, design)
                }
            }
        }
    }
}
