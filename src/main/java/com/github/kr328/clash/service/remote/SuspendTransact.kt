/*
 * Runs a blocking transact on the IO dispatcher; flags 0 makes the call wait for the reply.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import android.os.Parcel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun IBinder.suspendTransact(code: Int, data: Parcel, reply: Parcel): Boolean =
    withContext(Dispatchers.IO) { transact(code, data, reply, 0) }
