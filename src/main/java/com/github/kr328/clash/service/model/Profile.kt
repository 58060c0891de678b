/*
 * One stored profile row as ProfileManager reads it. The booleans come from 0/1 columns, and
 * updatedAt is the epoch milliseconds of the last successful commit.
 */
package com.github.kr328.clash.service.model

import java.util.UUID

// interval: minutes between automatic updates, 0 for none; upload, download, total, expire:
// the subscription-userinfo header of the last download (expire as the server sent it)
data class Profile(
    val uuid: UUID,
    val name: String,
    val type: Type,
    val source: String,
    val active: Boolean,
    val interval: Long,
    val upload: Long,
    val download: Long,
    val total: Long,
    val expire: Long,
    val updatedAt: Long,
    val imported: Boolean,
) {
    /**
     * Stored by ordinal, so the order of these constants is part of the database format.
     */
    enum class Type {
        File, Url,
    }
}
