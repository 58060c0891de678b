/*
 * Creates both managers once, after initializing the engine, and returns the same Binder from
 * every bind. Managers carries the manager objects themselves, so a client can use them only by
 * getting this Binder back in the same process.
 */
package com.github.kr328.clash.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.github.kr328.clash.service.remote.IClashManagerBinder
import com.github.kr328.clash.service.remote.IProfileManager

// The bound service that hands out both managers; one process, so the profile manager goes as is.
class RemoteService : Service() {
    class Managers(val clash: IBinder, val profile: IProfileManager) : Binder()

    private lateinit var managers: Managers

    override fun onCreate() {
        super.onCreate()
        initializeClash(this)
        managers = Managers(IClashManagerBinder(ClashManager()), ProfileManager.of(this))
    }

    override fun onBind(intent: Intent?): IBinder = managers
}
