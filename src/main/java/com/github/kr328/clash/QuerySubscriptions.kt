/*
 * Builds one SubscriptionInfo per stored profile, marking the profile whose UUID matches the
 * active one.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.service.remote.IProfileManager

internal suspend fun IProfileManager.querySubscriptions(): List<MainDesign.SubscriptionInfo> {
    val profiles = queryAll()
    // Null when no profile is active, in which case every entry is marked inactive.
    val active = queryActive()
    return profiles.map { p ->
        MainDesign.SubscriptionInfo(
            uuid = p.uuid,
            name = p.name,
            active = active != null && p.uuid == active.uuid,
        )
    }
}
