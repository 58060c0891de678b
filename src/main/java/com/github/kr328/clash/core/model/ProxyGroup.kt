/*
 * Carries a group's type, member proxies and current selection, and writes them to a parcel by
 * hand rather than through Parcelable.
 */
package com.github.kr328.clash.core.model

import android.os.Parcel

class ProxyGroup(val type: Proxy.Type, val proxies: List<Proxy>, now: String?) {
    // a group with no selection reads as "" so that callers can test it with isEmpty()
    val now: String = now ?: ""

    // written as: type ordinal, the proxies (SliceProxyList), now
    fun writeToParcel(parcel: Parcel) {
        parcel.writeInt(type.ordinal)
        SliceProxyList(proxies).writeToParcel(parcel)
        parcel.writeString(now)
    }

    class SliceProxyList(list: List<Proxy>) : List<Proxy> by list {
        /**
         * Reads a count and then that many proxies, the inverse of writeToParcel below.
         */
        constructor(parcel: Parcel) : this(List(parcel.readInt()) { Proxy.createFromParcel(parcel) })

        fun writeToParcel(parcel: Parcel) {
            parcel.writeInt(size)
            forEach { it.writeToParcel(parcel, 0) }
        }
    }
}
