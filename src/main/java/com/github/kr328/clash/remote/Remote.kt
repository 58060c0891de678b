/*
 * The binding lives on the application context, and callers of clash and profile suspend until the
 * service connects. managers is swapped for a pending deferred whenever the link drops or launch
 * runs for a new context, so a later call waits for the next connection.
 */
package com.github.kr328.clash.remote

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.github.kr328.clash.service.RemoteService
import com.github.kr328.clash.service.remote.IClashManager
import com.github.kr328.clash.service.remote.IClashManagerProxy
import com.github.kr328.clash.service.remote.IProfileManager
import kotlinx.coroutines.CompletableDeferred

// The app's link to the service: binds it once and hands out its managers when bound.
object Remote {
    val broadcasts = Broadcasts()

    @Volatile
    private var managers = CompletableDeferred<Pair<IClashManager, IProfileManager>>()
    private var launchedFor: Context? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder of another type is ignored, and managers stays pending.
            val binder = service as? RemoteService.Managers ?: return
            val bound = IClashManagerProxy(binder.clash) to binder.profile
            // complete fails if this deferred already holds managers, as on a second connection
            // with no disconnect between; a fresh completed deferred then replaces it.
            if (!managers.complete(bound)) managers = CompletableDeferred(bound)
            broadcasts.serviceRecreated()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            managers = CompletableDeferred()
        }
    }

    @Synchronized
    fun launch(context: Context) {
        val app = context.applicationContext
        // Launching twice with the same application context does nothing.
        if (launchedFor === app) return
        launchedFor = app
        managers = CompletableDeferred()
        broadcasts.register(app)
        app.bindService(Intent(app, RemoteService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    suspend fun clash(): IClashManager = managers.await().first

    suspend fun profile(): IProfileManager = managers.await().second
}
