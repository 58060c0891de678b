package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IClashManager

internal suspend fun IClashManager.speedTest(name: String, url: String): Long {
    // The first argument is fixed at 3_000 for every call.
    return speedTestProxy(3_000, name, url)
}

// The first URL that gives a positive rate wins; 0 when every one fails.
internal suspend fun IClashManager.speedTestProxy(name: String, urls: List<String>): Long =
    urls.firstNotNullOfOrNull { url -> speedTest(name, url).takeIf { it > 0 } } ?: 0L
