/*
 * A suspend function object that ignores its coroutine scope and asks the activity to refresh its
 * home list with the given design and false.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign
import kotlinx.coroutines.CoroutineScope

private class HomeListRefresher(
    private val activity: MainActivity,
    private val design: MainDesign,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.refreshHomeList(design, false)
    }
}
