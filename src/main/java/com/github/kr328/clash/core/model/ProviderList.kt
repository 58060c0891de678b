/*
 * A list of providers that parcels as a count followed by each provider in order. Reading takes
 * the count first, then rebuilds exactly that many providers with Provider's creator.
 */
package com.github.kr328.clash.core.model

import android.os.Parcel
import android.os.Parcelable

class ProviderList(list: List<Provider>) : List<Provider> by list, Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(size)
        forEach { it.writeToParcel(parcel, flags) }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ProviderList> {
        override fun createFromParcel(parcel: Parcel): ProviderList {
            return ProviderList(List(parcel.readInt()) { Provider.createFromParcel(parcel) })
        }

        override fun newArray(size: Int): Array<ProviderList?> = arrayOfNulls(size)
    }
}
