/*
 * Two ways to reach the profile manager's queryAll result: a function object typed as Any?, and a
 * MainActivity extension.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IProfileManager

private class QueryAllProfiles : suspend (IProfileManager) -> Any? {
    override suspend fun invoke(manager: IProfileManager) = manager.queryAll()
}

suspend fun MainActivity.queryAllProfiles(pm: IProfileManager) = pm.queryAll()
