/*
 * Deletes a subscription unless it is the active profile, then reloads the main screen's profile
 * data and home list; any exception from deleting or reloading becomes a long toast.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.design.ui.ToastDuration
import com.github.kr328.clash.util.withProfile
import io.flyer.client.R

/**
 * 删除订阅：当前激活的订阅不可删除；删除失败时提示错误信息。
 */
suspend fun deleteSubscription(
    activity: MainActivity,
    design: MainDesign,
    info: MainDesign.SubscriptionInfo
) {
    val active = withProfile { queryActive() }
    // Comparing by uuid blocks deleting the active profile; when no profile is active, any
    // subscription may be deleted.
    if (active != null && active.uuid == info.uuid) {
        design.showToast(R.string.cannot_delete_active_subscription, ToastDuration.Long)
        return
    }
    try {
        withProfile { delete(info.uuid) }
        activity.fetch(design)
        activity.refreshHomeList(design, false)
    } catch (e: Exception) {
        design.showToast(e.message ?: "delete failed", ToastDuration.Long)
    }
}
