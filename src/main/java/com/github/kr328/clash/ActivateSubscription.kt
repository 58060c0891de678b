/*
 * Makes the picked subscription's profile active, looking it up by UUID.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.service.remote.IProfileManager

internal suspend fun IProfileManager.activateSubscription(picked: MainDesign.SubscriptionInfo) {
    // An unknown UUID yields null, so setActive is skipped and nothing changes.
    queryByUUID(picked.uuid)?.let { setActive(it) }
}
