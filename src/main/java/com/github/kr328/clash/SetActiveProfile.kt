/*
 * Suspend function object that holds one profile and passes it to the profile manager's setActive
 * when invoked.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IProfileManager

private class SetActiveProfile(
    private val imported: Profile,
) : suspend (IProfileManager) -> Unit {
    override suspend fun invoke(manager: IProfileManager) {
        manager.setActive(imported)
    }
}
