package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IClashManager

/**
 * Returns a lambda that URL-tests one named proxy against the same endpoint as the batch tests.
 */
fun singleTestMs(name: String): suspend IClashManager.() -> Long = {
    urlTestProxy(5000, name, "http://www.gstatic.com/generate_204")
}
