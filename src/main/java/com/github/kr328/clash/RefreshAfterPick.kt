/*
 * Commits the picked profile, then reloads the profile, current proxy, traffic and home list, each
 * after the commit so they read the new choice.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.util.withProfile

/**
 * 切换到选中的订阅，然后依次刷新配置、当前节点、流量和首页列表。
 */
suspend fun refreshAfterPick(
    activity: MainActivity,
    design: MainDesign,
    picked: MainDesign.SubscriptionInfo
) {
    // commit runs whether or not the lookup finds a profile.
    withProfile { queryByUUID(picked.uuid)?.also { commit(it.uuid) } ?: commit(picked.uuid) }
    activity.fetch(design)
    activity.fetchCurrentProxy(design)
    activity.fetchTrafficQuota(design)
    activity.refreshHomeList(design, false)
}
