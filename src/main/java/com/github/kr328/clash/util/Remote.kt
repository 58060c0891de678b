/*
 * Helpers the UI uses to reach the managers and to start or stop ClashService. withClash and
 * withProfile get the manager from Remote on the caller's context and run the block on the IO
 * dispatcher.
 */
package com.github.kr328.clash.util

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.service.ClashService
import com.github.kr328.clash.service.remote.IClashManager
import com.github.kr328.clash.service.remote.IProfileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T> withClash(block: suspend IClashManager.() -> T): T {
    val clash = Remote.clash()
    return withContext(Dispatchers.IO) { clash.block() }
}

suspend fun <T> withProfile(block: suspend IProfileManager.() -> T): T {
    val profile = Remote.profile()
    return withContext(Dispatchers.IO) { profile.block() }
}

// The consent intent to launch first when Android asks for one, else null once started.
fun Context.startClashService(): Intent? {
    // prepare returns an intent while VPN consent is not granted. The caller must launch that
    // intent and call again after consent, because the service is not started in the meantime.
    VpnService.prepare(this)?.let { return it }
    startService(Intent(this, ClashService::class.java))
    return null
}

fun Context.stopClashService() {
    stopService(Intent(this, ClashService::class.java))
}
