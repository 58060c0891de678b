package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IClashManager

/** Latency of one URL through the PROXY group. */
fun MainActivity.proxyMs(client: IClashManager, url: String): Long =
    client.urlTestProxy(4000, "PROXY", url)
