/*
 * Suspend function object that ignores its coroutine scope and runs the activity's smartAccelLoop.
 */
package com.github.kr328.clash

import kotlinx.coroutines.CoroutineScope

private class SmartAccelRunner(
    private val activity: MainActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.smartAccelLoop()
    }
}
