/*
 * Shows one switch bound straight to the UI store's smart-accel flag, so toggling it writes the
 * store itself and this screen handles no requests of its own.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.SettingsCommonDesign
import com.github.kr328.clash.design.preference.switch
import io.flyer.client.R
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.select

// The app's own settings: the smart-accel learning that the home screen runs.
class AppSettingsActivity : BaseActivity<SettingsCommonDesign>() {
    override suspend fun main() {
        val design = SettingsCommonDesign(this) {
            switch(value = uiStore::smartAccelEnabled, title = R.string.smart_optimize, summary = R.string.smart_optimize_summary)
        }

        setContentDesign(design)

        // The loop only drains both channels, which keeps main() suspended until onDestroy cancels
        // the scope.
        while (isActive) {
            select<Unit> {
                events.onReceive { }
                design.requests.onReceive { }
            }
        }
    }
}
