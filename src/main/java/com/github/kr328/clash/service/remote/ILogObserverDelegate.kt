/*
 * Wraps an ILogObserver as a Binder and back. The proxy writes the shared token and the message
 * under code 1, then waits for the reply. The delegate checks the token, rebuilds the message and
 * hands it to the wrapped observer on the binder thread.
 */
package com.github.kr328.clash.service.remote

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import com.github.kr328.clash.core.model.LogMessage

/**
 * Private to this file and shared by both classes, so their tokens always match.
 */
private const val DESCRIPTOR = "com.github.kr328.clash.service.remote.ILogObserver"
private const val NEW_ITEM = 1

// The binder an observer travels as: each item arrives as a LogMessage under code 1.
class ILogObserverDelegate(private val observer: ILogObserver) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != NEW_ITEM) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESCRIPTOR)
        observer.newItem(LogMessage.createFromParcel(data))
        // Skipped for one-way calls, which have no reply.
        reply?.writeNoException()
        return true
    }
}

// The receiving side's view of such a binder.
class ILogObserverProxy(private val remote: IBinder) : ILogObserver {
    override fun newItem(message: LogMessage) {
        val request = Parcel.obtain()
        val response = Parcel.obtain()
        try {
            request.writeInterfaceToken(DESCRIPTOR)
            message.writeToParcel(request, 0)
            remote.transact(NEW_ITEM, request, response, 0)
            // Rethrows an exception written into the reply.
            response.readException()
        } finally {
            request.recycle()
            response.recycle()
        }
    }
}
