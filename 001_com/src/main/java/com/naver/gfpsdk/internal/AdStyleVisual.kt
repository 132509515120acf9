/*
 * Holds an id/key pair that can be parcelled and converted to and from a JSONObject under the same
 * two field names, so toJson output reads back through createFromJSONObject.
 */
package com.naver.gfpsdk.internal

import android.os.Parcelable

import com.naver.ads.util.json.JSONUnmarshallable

import kotlinx.parcelize.Parcelize

import org.json.JSONObject

@Parcelize
data class AdStyleVisual(
    val id: String,
    val key: String,
) : Parcelable {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put(KEY_ID, id)
            put(KEY_KEY, key)
        }
    }

    companion object : JSONUnmarshallable<AdStyleVisual> {

        internal const val KEY_ID = "id"
        internal const val KEY_KEY = "key"

        /**
         * Returns null for null input or when key is absent, since getString throws and
         * runCatching swallows the error; a missing id does not fail.
         */
        @JvmStatic
        override fun createFromJSONObject(jsonObject: JSONObject?): AdStyleVisual? {
            jsonObject ?: return null
            return runCatching {
                AdStyleVisual(
                    id = jsonObject.optString(KEY_ID),
                    key = jsonObject.getString(KEY_KEY),
                )
            }.getOrNull()
        }
    }
}
