/*
 * Describes one proxy or group entry by name, title, subtitle, type and delay, parcelled in that
 * order with the type as its ordinal. Because the ordinal crosses the parcel, both sides need the
 * same Type list, and inserting an entry shifts every later number.
 */
package com.github.kr328.clash.core.model

import android.os.Parcel
import android.os.Parcelable

data class Proxy(
    val name: String,
    val title: String,
    val subtitle: String,
    val type: Type,
    val delay: Int,
) : Parcelable {
    /**
     * group is true only for the last five types, which hold other proxies; Selector, for example,
     * reports true and Vmess false.
     */
    enum class Type(val group: Boolean) {
        Direct(false),
        Reject(false),
        RejectDrop(false),
        Compatible(false),
        Pass(false),
        Dns(false),

        Shadowsocks(false),
        ShadowsocksR(false),
        Snell(false),
        Socks5(false),
        Http(false),
        Vmess(false),
        Vless(false),
        Trojan(false),
        Hysteria(false),
        Hysteria2(false),
        Tuic(false),
        WireGuard(false),
        Ssh(false),
        Unknown(false),

        Relay(true),
        Selector(true),
        Fallback(true),
        URLTest(true),
        LoadBalance(true),
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(title)
        parcel.writeString(subtitle)
        parcel.writeInt(type.ordinal)
        parcel.writeInt(delay)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Proxy> {
        override fun createFromParcel(parcel: Parcel): Proxy {
            return Proxy(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                Type.values()[parcel.readInt()],
                parcel.readInt(),
            )
        }

        override fun newArray(size: Int): Array<Proxy?> = arrayOfNulls(size)
    }
}
