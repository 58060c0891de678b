package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IClashManager

internal suspend fun IClashManager.speedTest(name: String, url: String): Long {
    // The first argument is fixed at 3_000 for every call.
    return speedTestProxy(3_000, name, url)
}
