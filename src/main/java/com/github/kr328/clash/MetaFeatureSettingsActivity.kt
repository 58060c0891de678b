/*
 * Loads the Persist override and lets its design edit unified delay in place on that object. It
 * also registers a deferred block on the same object, which runs when main() ends. A reset request
 * clears the field, saves it through metaFeatureSettingsBlock and recreates the screen, so the new
 * instance reloads the saved state.
 */
package com.github.kr328.clash

import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.design.MetaFeatureSettingsDesign
import com.github.kr328.clash.service.remote.IClashManager
import com.github.kr328.clash.util.withClash
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.select

// Saves the edited override into the Persist slot, as the override screen does.
internal fun metaFeatureSettingsBlock(configuration: ConfigurationOverride): suspend IClashManager.() -> Unit =
    overrideSettingsBlock(configuration)

class MetaFeatureSettingsActivity : BaseActivity<MetaFeatureSettingsDesign>() {
    override suspend fun main() {
        val configuration = withClash { queryOverride(Clash.OverrideSlot.Persist) }
        val design = MetaFeatureSettingsDesign(this, configuration)

        setContentDesign(design)
        // Runs after main() ends, including when recreate() or onDestroy cancels it.
        defer(ClashBlock(configuration, 1))

        while (isActive) {
            select<Unit> {
                events.onReceive { }
                design.requests.onReceive {
                    when (it) {
                        MetaFeatureSettingsDesign.Request.ResetOverride -> {
                            // Null hands unified delay back to the profile's own value when the
                            // overrides are merged.
                            configuration.unifiedDelay = null
                            // saved before the new screen reads it
                            withClash(metaFeatureSettingsBlock(configuration))
                            recreate()
                        }
                    }
                }
            }
        }
    }
}
