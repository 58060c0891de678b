package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IProfileManager

/**
 * Result type follows queryAll; callers must run inside a coroutine.
 */
suspend fun MainActivity.queryAllProfiles(pm: IProfileManager) = pm.queryAll()
