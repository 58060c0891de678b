/*
 * Defines the block that writes an override into the Persist slot, after which Clash reloads the
 * loaded profile with it. Also defines the screen that edits that override. The screen queries
 * Persist, hands the object to its design for editing, and registers a deferred block that runs
 * when main() ends.
 */
package com.github.kr328.clash

import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.design.OverrideSettingsDesign
import com.github.kr328.clash.service.remote.IClashManager
import com.github.kr328.clash.util.withClash
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.select

// Saves the edited override into the Persist slot.
internal fun overrideSettingsBlock(configuration: ConfigurationOverride): suspend IClashManager.() -> Unit = {
    patchOverride(Clash.OverrideSlot.Persist, configuration)
}

class OverrideSettingsActivity : BaseActivity<OverrideSettingsDesign>() {
    override suspend fun main() {
        val configuration = withClash { queryOverride(Clash.OverrideSlot.Persist) }
        val design = OverrideSettingsDesign(this, configuration)

        setContentDesign(design)
        defer(ClashBlock(configuration, 2))

        while (isActive) {
            select<Unit> {
                events.onReceive { }
                design.requests.onReceive {
                    when (it) {
                        OverrideSettingsDesign.Request.ResetOverride -> {
                            // Nulling the three DNS fields hands them back to the profile; unified
                            // delay is left as it is.
                            configuration.dns.enable = null
                            configuration.dns.nameServer = null
                            configuration.dns.fallback = null
                            // saved before the new screen reads it
                            withClash(overrideSettingsBlock(configuration))
                            // Recreating destroys this instance, which also cancels main() and
                            // runs its deferred block.
                            recreate()
                        }
                    }
                }
            }
        }
    }
}
