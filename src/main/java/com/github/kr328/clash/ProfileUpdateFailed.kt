/*
 * Logs a failed profile update, naming the profile by UUID (else "?"), and appends any non-blank
 * reason in parentheses.
 */
package com.github.kr328.clash

import com.github.kr328.clash.util.withProfile
import java.util.UUID

internal suspend fun MainActivity.logProfileUpdateFailed(
    reason: String?,
    uuid: UUID,
) {
    val name = withProfile { queryByUUID(uuid) }?.name ?: "?"
    val tail = if (reason.isNullOrBlank()) "" else " ($reason)"
    log("订阅自动更新失败:$name$tail")
}
