/*
 * Holds two strings stored under the JSON keys "priv" and "mute", and can be passed between
 * Android components as a Parcelable. toJSONObject and createFromJSONObject use the same keys, so
 * an object written out can be read back in.
 */
package com.naver.gfpsdk.internal

import android.os.Parcelable
import com.naver.ads.util.json.JSONUnmarshallable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
data class AdChoice(
    val privacy: String,
    val mute: String,
) : Parcelable {

    fun toJSONObject(): JSONObject {
        val jsonObject = JSONObject()

        jsonObject.put(KEY_PRIVACY, privacy)
        jsonObject.put(KEY_MUTE, mute)

        return jsonObject
    }

    companion object : JSONUnmarshallable<AdChoice> {

        private const val KEY_PRIVACY = "priv"
        private const val KEY_MUTE = "mute"

        @JvmStatic
        override fun createFromJSONObject(jsonObject: JSONObject?): AdChoice? {
            // A null input gives null. optString returns a default instead of throwing when a key
            // is missing, so absent fields do not fail parsing.
            jsonObject ?: return null
            return runCatching {
                AdChoice(
                    jsonObject.optString(KEY_PRIVACY),
                    jsonObject.optString(KEY_MUTE)
                )
            }.getOrNull()
        }
    }
}
