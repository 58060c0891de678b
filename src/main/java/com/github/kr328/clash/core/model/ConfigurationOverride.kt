/*
 * Holds the optional DNS and unified-delay values of an override and converts them to and from
 * JSON, which is also its only parcel content. Null fields are left out of the JSON, because
 * JSONObject.put removes a key given null. Absent keys read back as null, so a round trip keeps
 * set and unset fields apart.
 */
package com.github.kr328.clash.core.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import org.json.JSONObject

// Fields left null keep the profile's own value; it crosses the binder as its JSON text.
class ConfigurationOverride(
    val dns: Dns = Dns(),
    var unifiedDelay: Boolean? = null,
) : Parcelable {
    class Dns(
        var enable: Boolean? = null,
        var nameServer: List<String>? = null,
        var fallback: List<String>? = null,
    )

    fun toJson(): String = JSONObject().apply {
        put("dns", JSONObject().apply {
            put("enable", dns.enable)
            put("nameserver", dns.nameServer?.let(::JSONArray))
            put("fallback", dns.fallback?.let(::JSONArray))
        })
        put("unified-delay", unifiedDelay)
    }.toString()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(toJson())
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ConfigurationOverride> {
        fun fromJson(text: String): ConfigurationOverride {
            val json = JSONObject(text)
            val dns = json.optJSONObject("dns") ?: JSONObject()
            // Only present keys are read; getBoolean also accepts the strings "true" and "false".
            fun JSONObject.bool(key: String) = if (has(key)) getBoolean(key) else null
            // A missing key or a non-array value gives null; a present array gives its items in
            // order.
            fun JSONObject.strings(key: String) =
                optJSONArray(key)?.let { a -> List(a.length()) { a.getString(it) } }

            return ConfigurationOverride(
                Dns(dns.bool("enable"), dns.strings("nameserver"), dns.strings("fallback")),
                json.bool("unified-delay"),
            )
        }

        override fun createFromParcel(parcel: Parcel): ConfigurationOverride = fromJson(parcel.readString()!!)

        override fun newArray(size: Int): Array<ConfigurationOverride?> = arrayOfNulls(size)
    }
}
