/*
 * Coroutine body that hands a detected dial failure to the activity.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign

internal suspend fun dialFailureNotifier(activity: MainActivity, design: MainDesign) {
    activity.onDialFailureDetected(design)
}
