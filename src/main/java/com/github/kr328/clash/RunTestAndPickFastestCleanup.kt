package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign
import kotlinx.coroutines.sync.withLock

 class RunTestAndPickFastestCleanup(
     private val activity: MainActivity,
     private val design: MainDesign,
 ) {
     suspend fun run() {
        design.setTestRunning(false, null)
        // Read the selection before the home cards are refreshed.
        activity.fetchCurrentProxy(design)  // pick up the new selection
        // After auto-test, refresh the home cards.
        activity.refreshHomeList(design, false)
        // Cleared only while holding dialErrorsLock, after the refreshes above.
        activity.dialErrorsLock.withLock { activity.recentDialErrors.clear() }
   }
 }
