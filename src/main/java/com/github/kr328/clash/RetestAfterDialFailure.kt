/*
 * Starts a fresh fastest-proxy test only after any previous job is cancelled and finished.
 */
package com.github.kr328.clash

import com.github.kr328.clash.design.MainDesign
import kotlinx.coroutines.Job

internal suspend fun MainActivity.retestAfterDialFailure(
    prev: Job?,
    design: MainDesign,
) {
    prev?.let { it.cancel(); it.join() }
    runTestAndPickFastest(design)
}
