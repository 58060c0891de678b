/*
 * Turns each IClashManager call into a Binder transaction on the remote IBinder held by the class.
 * Every method takes a fresh request and response Parcel and writes the same interface descriptor
 * first, then its arguments in a fixed order. It sends them under a numeric transaction code, lets
 * readException rethrow any failure reported in the reply, and only then reads the result in the
 * order the other side wrote it. Both parcels are recycled in a finally block, so nothing is
 * shared between calls except the binder. The two suspend methods call suspendTransact instead of
 * transact.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.core.model.Provider
import com.github.kr328.clash.core.model.ProviderList
import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxyGroup.SliceProxyList
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.core.model.UiConfiguration

/**
 * Holds no state besides the binder; each method owns the parcels it obtains and gives them back
 * before returning.
 */
class IClashManagerProxy(val remote: IBinder) : IClashManager {
    override fun queryTunnelState(): TunnelState {
        val request = Parcel.obtain()
        val response = Parcel.obtain()

        try {
            // Every method writes this same descriptor before any argument, so the receiving side
            // reads it ahead of the payload.
            request.writeInterfaceToken("com.github.kr328.clash.service.remote.IClashManager")

            // Code 1 selects the operation, and flags 0 make this a two-way call whose reply is
            // written into response before transact returns.
            remote.transact(1, request, response, 0)

            // Must come before any result read: if the remote side reported an exception it is
            // rethrown here, so a failed reply is never parsed as data.
            response.readException()

            return TunnelState.CREATOR.createFromParcel(response)
        } finally {
            // Runs in finally so both parcels go back to the pool even when transact,
            // readException or parsing throws.
            request.recycle()
            response.recycle()
        }
    }

    override fun queryTrafficTotal(): Long {
        val request = Parcel.obtain()
        val response = Parcel.obtain()

        try {
            request.writeInterfaceToken("com.github.kr328.clash.service.remote.IClashManager")

            remote.transact(2, request, response, 0)

            response.readException()

            return response.readLong()
        } finally {
            request.recycle()
            response.recycle()
        }
    }

    override fun queryProxyGroupNames(excludeNotSelectable: Boolean): MutableList<String> {
        val request = Parcel.obtain()
        val response = Parcel.obtain()

        try {
            request.writeInterfaceToken("com.github.kr328.clash.service.remote.IClashManager")

            // The Boolean travels as an Int: true is sent as 1 and false as 0.
            request.writeInt(if (excludeNotSelectable) 1 else 0)

            remote.transact(3, request, response, 0)

            response.readException()

            // The reply is a count followed by that many strings; for example, a count of 2 means
            // exactly two readString calls follow.
            val count = response.readInt()

            val result = ArrayList<String>(count)

            for (i in 0 until count) {
                // The !! throws NullPointerException if the remote side wrote a null entry.
                result += response.readString()!!
            }

            return result
        } finally {
            request.recycle()
            response.recycle()
        }
    }

    override fun queryProxyGroup(name: String, sort: ProxySort): ProxyGroup {
        val request = Parcel.obtain()
        val response = Parcel.obtain()

        try {
            request.writeInterfaceToken("com.github.kr328.clash.service.remote.IClashManager")

            request.writeString(name)
            // The sort goes across as its ordinal, so both sides need the same ProxySort constant
            // order; reordering the enum would change which sort is requested.
            request.writeInt(sort.ordinal)

            remote.transact(4, request, response, 0)

            response.readException()

            // Kotlin evaluates the constructor arguments left to right, so the type ordinal is
            // read first, then SliceProxyList consumes its part of the reply, then the trailing
            // string; this matches the order of the reply's fields.
            return ProxyGroup(Proxy.Type.values()[response.readInt()], SliceProxyList(response), response.readString())
        } finally {
            request.recycle()
            response.recycle()
        }
    }

    @Throws(RemoteException::class)
    override fun queryConfiguration(): UiConfiguration {
        val request = Parcel.obtain()
        val response = Parcel.obtain()

        try {
            request.writeInterfaceToken("com.github.kr328.clash.service.remote.IClashManager")

            remote.transact(5, request, response, 0)

            response.readException()

            return UiConfiguration.CREATOR.createFromParcel(response)
        } finally {
            request.recycle()
            response.recycle()
        }
    }

    override fun queryProviders(): ProviderList {
        val request = Parcel.obtain()
        val response = Parcel.obtain()

        try {
            request.writeInterfaceToken("com.github.kr328.clash.service.remote.IClashManager")

            remote.transact(6, request, response, 0)

            response.readException()

            return ProviderList.CREATOR.createFromParcel(response)
        } finally {
            request.recycle()
            response.recycle()
        }
    }

    override fun patchSelector(group: String, name: String): Boolean {
        val request = Parcel.obtain()
        val response = Parcel.obtain()

        try {
            request.writeInterfaceToken("com.github.kr328.clash.service.remote.IClashManager")

            request.writeString(group)
            request.writeString(name)

            remote.transact(7, request, response, 0)

            response.readException()

            // Any nonzero Int in the reply counts as true, so both 1 and 2 give true and only 0
            // gives false.
            return response.readInt() != 0
        } finally {
            request.recycle()
            response.recycle()
        }
    }

    override suspend fun updateProvider(type: Provider.Type, name: String) {
        val request = Parcel.obtain()
        val response = Parcel.obtain()

        try {
            request.writeInterfaceToken("com.github.kr328.clash.service.remote.IClashManager")

            // The provider type is encoded as its ordinal ahead of the name, which ties it to the
            // Provider.Type constant order on both sides.
            request.writeInt(type.ordinal)
            request.writeString(name)

            // Uses code 9 even though healthCheck, declared after it, uses 8; codes belong to
            // operations, not to the order of the methods here.
            remote.suspendTransact(9, request, response)

            response.readException()
        } finally {
            request.recycle()
            response.recycle()
        }
    }

    override suspend fun healthCheck(name: String) {
        val request = Parcel.obtain()
        val response = Parcel.obtain()

        try {
            request.writeInterfaceToken("com.github.kr328.clash.service.remote.IClashManager")

            request.writeString(name)

            // No result is read after readException, so the call only reports success or rethrows.
            remote.suspendTransact(8, request, response)

            response.readException()
        } finally {
            request.recycle()
            response.recycle()
        }
    }

    override fun speedTestProxy(
        rawLimit: Int,
        name: String,
        url: String,
    ): Long {
        val request = Parcel.obtain()
        val response = Parcel.obtain()

        try {
            request.writeInterfaceToken("com.github.kr328.clash.service.remote.IClashManager")

            // The wire order is url, name, rawLimit, which is the reverse of the parameter order;
            // the remote side reads in this written order, not the declaration order.
            request.writeString(url)
            request.writeString(name)
            request.writeInt(rawLimit)

            // Code 11 distinguishes this from urlTestProxy, which sends the same three values
            // under code 10.
            remote.transact(11, request, response, 0)

            response.readException()

            return response.readLong()
        } finally {
            request.recycle()
            response.recycle()
        }
    }

    override fun patchOverride(slot: Clash.OverrideSlot, overrideConfiguration: ConfigurationOverride) {
        val request = Parcel.obtain()
        val response = Parcel.obtain()

        try {
            request.writeInterfaceToken("com.github.kr328.clash.service.remote.IClashManager")

            request.writeInt(slot.ordinal)
            // The configuration follows the slot's ordinal in the same parcel.
            overrideConfiguration.writeToParcel(request, 0)

            // The slot ordinal written above lets the remote side tell which override slot this
            // configuration belongs to.
            remote.transact(14, request, response, 0)

            response.readException()
        } finally {
            request.recycle()
            response.recycle()
        }
    }

    override fun clearOverride(slot: Clash.OverrideSlot) {
        val request = Parcel.obtain()
        val response = Parcel.obtain()

        try {
            request.writeInterfaceToken("com.github.kr328.clash.service.remote.IClashManager")

            // Sends only the slot ordinal, in the same encoding that patchOverride and
            // queryOverride use.
            request.writeInt(slot.ordinal)

            remote.transact(15, request, response, 0)

            response.readException()
        } finally {
            request.recycle()
            response.recycle()
        }
    }

    override fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride {
        val request = Parcel.obtain()
        val response = Parcel.obtain()

        try {
            request.writeInterfaceToken("com.github.kr328.clash.service.remote.IClashManager")

            request.writeInt(slot.ordinal)

            remote.transact(13, request, response, 0)

            response.readException()

            // The reply body is a ConfigurationOverride parcelable read directly through its
            // CREATOR.
            return ConfigurationOverride.CREATOR.createFromParcel(response)
        } finally {
            request.recycle()
            response.recycle()
        }
    }

    override fun speedTestProxyMulti(testUrl: String, name: String, rawLimit: Int, attempts: Int): Long {
        val request = Parcel.obtain()
        val response = Parcel.obtain()

        try {
            request.writeInterfaceToken("com.github.kr328.clash.service.remote.IClashManager")

            // The four values go out as testUrl, name, rawLimit, attempts, and the remote side
            // must read them in that order.
            request.writeString(testUrl)
            request.writeString(name)
            request.writeInt(rawLimit)
            request.writeInt(attempts)

            remote.transact(12, request, response, 0)

            response.readException()

            return response.readLong()
        } finally {
            request.recycle()
            response.recycle()
        }
    }

    override fun urlTestProxy(
        rawLimit: Int,
        name: String,
        url: String,
    ): Long {
        val request = Parcel.obtain()
        val response = Parcel.obtain()

        try {
            request.writeInterfaceToken("com.github.kr328.clash.service.remote.IClashManager")

            request.writeString(url)
            request.writeString(name)
            request.writeInt(rawLimit)

            // The request layout is the same as speedTestProxy's, so code 10 is the only thing
            // that tells the two operations apart.
            remote.transact(10, request, response, 0)

            response.readException()

            return response.readLong()
        } finally {
            request.recycle()
            response.recycle()
        }
    }

    override fun setLogObserver(observer: ILogObserver?) {
        val request = Parcel.obtain()
        val response = Parcel.obtain()

        try {
            request.writeInterfaceToken("com.github.kr328.clash.service.remote.IClashManager")

            // A presence flag comes first: 1 followed by a binder when an observer is given, or
            // just 0 when it is null, which lets the remote side tell the two cases apart.
            if (observer != null) {
                request.writeInt(1)
                // An observer that is already an IBinder is written as it is; otherwise it is
                // wrapped in ILogObserverDelegate so a binder can be sent.
                request.writeStrongBinder(if (observer is IBinder) observer else ILogObserverDelegate(observer))
            } else {
                request.writeInt(0)
            }

            remote.transact(16, request, response, 0)

            response.readException()
        } finally {
            request.recycle()
            response.recycle()
        }
    }

    override fun setLogTap(observer: ILogObserver?) {
        val request = Parcel.obtain()
        val response = Parcel.obtain()

        try {
            request.writeInterfaceToken("com.github.kr328.clash.service.remote.IClashManager")

            // Uses the same flag-then-binder encoding as setLogObserver, but under code 17.
            if (observer != null) {
                request.writeInt(1)
                request.writeStrongBinder(if (observer is IBinder) observer else ILogObserverDelegate(observer))
            } else {
                request.writeInt(0)
            }

            remote.transact(17, request, response, 0)

            response.readException()
        } finally {
            request.recycle()
            response.recycle()
        }
    }
}
