/*
 * Listens for the service's started, stopped and profile broadcasts, keeps clashRunning in step
 * with start and stop, and fans every event out to the registered observers. Remote creates one
 * instance, registers it per application context, and calls serviceRecreated after each bind. The
 * UUID and failure-reason extras are read for every intent, whatever its action.
 */
package com.github.kr328.clash.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.github.kr328.clash.common.constants.Intents
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet

// The service's broadcasts, turned into a running flag and observer calls.
class Broadcasts {
    /**
     * Each callback defaults to doing nothing, so an observer overrides only what it needs.
     */
    interface Observer {
        fun onServiceRecreated() = Unit
        fun onStarted() = Unit
        fun onStopped(cause: String?) = Unit
        fun onProfileChanged() = Unit
        fun onProfileLoaded() = Unit
        fun onProfileUpdateCompleted(uuid: UUID?) = Unit
        fun onProfileUpdateFailed(uuid: UUID?, reason: String?) = Unit
    }

    /**
     * Written on the receiver's thread and read from others; false until the first started
     * broadcast arrives.
     */
    @Volatile
    var clashRunning = false
        private set

    /**
     * Copy-on-write: observers may add or remove themselves during dispatch, which iterates a
     * snapshot, and adding one twice keeps a single entry.
     */
    private val observers = CopyOnWriteArraySet<Observer>()

    fun addObserver(observer: Observer) = observers.add(observer)

    fun removeObserver(observer: Observer) = observers.remove(observer)

    internal fun serviceRecreated() = observers.forEach { it.onServiceRecreated() }

    /**
     * Every call registers another receiver, so calling it twice delivers each broadcast twice;
     * Remote.launch calls it once per application context.
     */
    internal fun register(context: Context) {
        val filter = IntentFilter().apply {
            listOf(
                Intents.ACTION_CLASH_STARTED, Intents.ACTION_CLASH_STOPPED, Intents.ACTION_PROFILE_CHANGED,
                Intents.ACTION_PROFILE_LOADED, Intents.ACTION_PROFILE_UPDATE_COMPLETED,
                Intents.ACTION_PROFILE_UPDATE_FAILED,
            ).forEach(::addAction)
        }
        ContextCompat.registerReceiver(context, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Null when the extra is absent; UUID.fromString needs the canonical hyphenated
                // form.
                val uuid = intent.getStringExtra(Intents.EXTRA_UUID)?.let(UUID::fromString)
                val reason = intent.getStringExtra(Intents.EXTRA_FAIL_REASON)
                when (intent.action) {
                    Intents.ACTION_CLASH_STARTED -> {
                        clashRunning = true
                        observers.forEach { it.onStarted() }
                    }
                    Intents.ACTION_CLASH_STOPPED -> {
                        clashRunning = false
                        observers.forEach { it.onStopped(reason) }
                    }
                    Intents.ACTION_PROFILE_CHANGED -> observers.forEach { it.onProfileChanged() }
                    Intents.ACTION_PROFILE_LOADED -> observers.forEach { it.onProfileLoaded() }
                    Intents.ACTION_PROFILE_UPDATE_COMPLETED -> observers.forEach { it.onProfileUpdateCompleted(uuid) }
                    Intents.ACTION_PROFILE_UPDATE_FAILED -> observers.forEach { it.onProfileUpdateFailed(uuid, reason) }
                }
            }
        }, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }
}
