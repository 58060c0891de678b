/*
 * Carries only the tunnel mode, parcelled as one ordinal exactly as TunnelState does, so both must
 * keep the same Mode order; Clash builds it from the tunnel state.
 */
package com.github.kr328.clash.core.model

import android.os.Parcel
import android.os.Parcelable

data class UiConfiguration(val mode: TunnelState.Mode) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(mode.ordinal)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<UiConfiguration> {
        override fun createFromParcel(parcel: Parcel): UiConfiguration {
            return UiConfiguration(TunnelState.Mode.values()[parcel.readInt()])
        }

        override fun newArray(size: Int): Array<UiConfiguration?> = arrayOfNulls(size)
    }
}
