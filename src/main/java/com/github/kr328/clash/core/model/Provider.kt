/*
 * Describes one provider by name, type, update time and optional uuid, and parcels them in that
 * fixed order, which the creator reads back the same way.
 */
package com.github.kr328.clash.core.model

import android.os.Parcel
import android.os.Parcelable

data class Provider(
    val name: String,
    val type: Type,
    val updatedAt: Long,
    val uuid: String?,
) : Parcelable {
    enum class Type {
        Http, File,
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(type.ordinal)
        parcel.writeLong(updatedAt)
        // A null uuid survives the parcel, since writeString and readString both allow null; the
        // name is asserted non-null on read.
        parcel.writeString(uuid)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Provider> {
        override fun createFromParcel(parcel: Parcel): Provider {
            return Provider(
                parcel.readString()!!,
                Type.values()[parcel.readInt()],
                parcel.readLong(),
                parcel.readString(),
            )
        }

        override fun newArray(size: Int): Array<Provider?> = arrayOfNulls(size)
    }
}
