/*
 * Asks the manager to URL-test the named proxy, returning its Long result.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IClashManager

internal fun IClashManager.urlTestCurrent(name: String): Long =
    urlTestProxy(
        3_000,
        name,
        "http://www.gstatic.com/generate_204",
    )
