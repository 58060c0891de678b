package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IClashManager

/** Latency of one URL through the DIRECT group. */
fun MainActivity.directMs(client: IClashManager, url: String): Long =
    client.urlTestProxy(4000, "DIRECT", url)
