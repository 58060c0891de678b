/*
 * Logs a completed profile update, naming the profile found by UUID, else "?".
 */
package com.github.kr328.clash

import com.github.kr328.clash.util.withProfile
import java.util.UUID

internal suspend fun MainActivity.logProfileUpdateCompleted(uuid: UUID) {
    val name = withProfile { queryByUUID(uuid) }?.name ?: "?"
    log("订阅自动更新成功:$name")
}
