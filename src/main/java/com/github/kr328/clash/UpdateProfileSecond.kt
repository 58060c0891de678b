/*
 * Requests an update of profile p through pm, keyed by its uuid.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IProfileManager

suspend fun MainActivity.updateProfileSecond(pm: IProfileManager, p: Profile) {
    pm.update(p.uuid)
}
