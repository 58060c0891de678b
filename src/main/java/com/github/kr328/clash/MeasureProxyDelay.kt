/*
 * Runs a URL test on the named proxy, with a 3000 limit, and returns the delay.
 */
package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IClashManager

/**
 * 对指定节点发起 URL 测速并返回结果。
 */
suspend fun IClashManager.measureProxyDelay(name: String): Long {
    return urlTestProxy(3000, name, "http://www.gstatic.com/generate_204")
}
