/*
 * The profile operations used by both the UI and ClashService, all as suspend functions. In
 * ProfileManager, commit downloads and waits, while update starts the same work and returns before
 * it finishes.
 */
package com.github.kr328.clash.service.remote

import com.github.kr328.clash.service.model.Profile
import java.util.UUID

interface IProfileManager {
    suspend fun create(type: Profile.Type, name: String, source: String): UUID
    suspend fun patch(uuid: UUID, name: String, source: String, interval: Long)
    suspend fun commit(uuid: UUID)
    suspend fun update(uuid: UUID)
    suspend fun delete(uuid: UUID)
    suspend fun queryByUUID(uuid: UUID): Profile?
    suspend fun queryAll(): List<Profile>
    suspend fun queryActive(): Profile?
    suspend fun setActive(profile: Profile)
}
