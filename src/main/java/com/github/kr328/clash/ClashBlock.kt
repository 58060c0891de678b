package com.github.kr328.clash

import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.util.withClash

internal class ClashBlock(
    private val target: Any,
    private val action: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Any non-zero action requires target to be a ConfigurationOverride, or the cast throws.
        when (action) {
            // failures while detaching the log tap are ignored
            0 -> runCatching { withClash(ClearLogTap()) }
            1 -> withClash(metaFeatureSettingsBlock(target as ConfigurationOverride))
            else -> withClash(overrideSettingsBlock(target as ConfigurationOverride))
        }
    }
}
