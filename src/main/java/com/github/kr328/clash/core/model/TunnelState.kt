/*
 * Carries the tunnel mode across a parcel as a single ordinal; Clash reports Rule when nothing is
 * loaded, which is sent as ordinal 2.
 */
package com.github.kr328.clash.core.model

import android.os.Parcel
import android.os.Parcelable

data class TunnelState(val mode: Mode) : Parcelable {
    enum class Mode {
        Direct, Global, Rule,
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(mode.ordinal)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TunnelState> {
        override fun createFromParcel(parcel: Parcel): TunnelState {
            return TunnelState(Mode.values()[parcel.readInt()])
        }

        override fun newArray(size: Int): Array<TunnelState?> = arrayOfNulls(size)
    }
}
