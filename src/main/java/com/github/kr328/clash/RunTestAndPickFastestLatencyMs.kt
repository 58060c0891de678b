/*
 * Runs the Clash manager's URL test for the named proxy against one fixed URL.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IClashManager

 class RunTestAndPickFastestLatencyMs(
     private val name: String,
 ) {
     suspend fun IClashManager.run(): Long {
        return urlTestProxy(3000, name, "http://www.gstatic.com/generate_204")
    }
}
