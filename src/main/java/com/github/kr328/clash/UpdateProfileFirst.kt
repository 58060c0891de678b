/*
 * Asks the profile manager to update the given profile by its uuid.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IProfileManager

suspend fun MainActivity.updateProfileFirst(pm: IProfileManager, p: Profile) {
    pm.update(p.uuid)
}
