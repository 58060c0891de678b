/*
 * Holds one log line with its level, text and time, written to a parcel in that order and read
 * back in the same order.
 */
package com.github.kr328.clash.core.model

import android.os.Parcel
import android.os.Parcelable

data class LogMessage(val level: Level, val message: String, val time: Long) : Parcelable {
    enum class Level {
        Debug, Info, Warning, Error, Silent,
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The level travels as its ordinal, so both sides need the same Level order; Silent, for
        // example, arrives as 4.
        parcel.writeInt(level.ordinal)
        parcel.writeString(message)
        parcel.writeLong(time)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<LogMessage> {
        override fun createFromParcel(parcel: Parcel): LogMessage {
            return LogMessage(Level.values()[parcel.readInt()], parcel.readString()!!, parcel.readLong())
        }

        override fun newArray(size: Int): Array<LogMessage?> = arrayOfNulls(size)
    }
}
