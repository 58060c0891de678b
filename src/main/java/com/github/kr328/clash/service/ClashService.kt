/*
 * Starts the engine inside a VPN service and stops it when the service is destroyed.
 * onStartCommand reads the active profile through ProfileManager, then initializes and loads the
 * engine on the IO dispatcher, opens the tun interface, sets running, and broadcasts the start and
 * the loaded profile. Any failure broadcasts ACTION_CLASH_STOPPED with a reason and stops the
 * service. ProfileManager reads running to decide whether a changed profile must be reloaded into
 * the live engine.
 */
package com.github.kr328.clash.service

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.service.util.getProfileFile
import io.flyer.client.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The VPN service: loads the active profile into the engine and runs it while it lives.
class ClashService : VpnService(), CoroutineScope by MainScope() {
    companion object {
        /**
         * Volatile because ProfileManager reads it from IO threads while the main thread writes
         * it.
         */
        @Volatile
        var running = false
            private set
    }

    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start request that arrives while the engine already runs is ignored.
        if (running) return START_NOT_STICKY
        launch {
            val active = ProfileManager.of(this@ClashService).queryActive()
            // The reason is the exception's message, or its class name when the message is null. A
            // missing or never-imported profile fails without touching the engine.
            val failure = if (active == null || !active.imported) "no imported profile is active" else runCatching {
                withContext(Dispatchers.IO) {
                    initializeClash(this@ClashService)
                    Clash.load(getProfileFile(this@ClashService, active.uuid))
                    Clash.start()
                }
            }.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName }
            if (failure != null) {
                broadcast(Intent(Intents.ACTION_CLASH_STOPPED).putExtra(Intents.EXTRA_FAIL_REASON, failure))
                stopSelf()
                return@launch
            }
            // If establish throws or returns null, tun stays null and the engine still counts as
            // running.
            tun = runCatching {
                Builder().setSession(getString(R.string.app_name))
                    .addAddress("172.19.0.1", 30)
                    .addRoute("0.0.0.0", 0)
                    .establish()
            }.getOrNull()
            running = true
            broadcast(Intent(Intents.ACTION_CLASH_STARTED))
            // active is non-null here, because a null profile made failure non-null and the block
            // returned above.
            broadcast(Intent(Intents.ACTION_PROFILE_LOADED).putExtra(Intents.EXTRA_UUID, active!!.uuid.toString()))
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancels the start coroutine first, then stops the engine and announces the stop only if
        // a start had completed.
        cancel()
        if (running) {
            Clash.stop()
            running = false
            broadcast(Intent(Intents.ACTION_CLASH_STOPPED))
        }
        tun?.close()
        super.onDestroy()
    }

    /**
     * setPackage keeps every broadcast inside this app's own package.
     */
    private fun broadcast(intent: Intent) = sendBroadcast(intent.setPackage(packageName))
}
