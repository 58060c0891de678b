/*
 * Names intent actions and extras; every action is the shared prefix, a dot and an event name,
 * such as PREFIX + ".PROFILE_LOADED".
 */
package com.github.kr328.clash.common.constants

object Intents {
    private const val PREFIX = "io.flyer.client.intent.action"

    const val ACTION_CLASH_STARTED = "$PREFIX.CLASH_STARTED"
    const val ACTION_CLASH_STOPPED = "$PREFIX.CLASH_STOPPED"
    const val ACTION_PROFILE_CHANGED = "$PREFIX.PROFILE_CHANGED"
    const val ACTION_PROFILE_LOADED = "$PREFIX.PROFILE_LOADED"
    const val ACTION_PROFILE_UPDATE_COMPLETED = "$PREFIX.PROFILE_UPDATE_COMPLETED"
    const val ACTION_PROFILE_UPDATE_FAILED = "$PREFIX.PROFILE_UPDATE_FAILED"

    /**
     * Same key as the private one that Intent.setUUID writes.
     */
    const val EXTRA_UUID = "uuid"
    const val EXTRA_FAIL_REASON = "reason"
}
