/*
 * Wraps a single type string as a parcelable value that converts to and from a JSON object under
 * the "type" key.
 */
package com.naver.gfpsdk.internal

import android.os.Parcelable
import com.naver.ads.util.json.JSONUnmarshallable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
data class AdStyleSlots(val type: String) : Parcelable {
    fun toJson() = JSONObject().apply {
        put(KEY_TYPE, type)
    }

    companion object : JSONUnmarshallable<AdStyleSlots> {
        const val KEY_TYPE = "type"

        override fun createFromJSONObject(jsonObject: JSONObject?): AdStyleSlots? {
            return kotlin.runCatching {
                // A null object or a missing type key yields null, because getString throws and
                // runCatching turns that into null.
                jsonObject?.getString(KEY_TYPE)?.let { type ->
                    AdStyleSlots(type = type)
                }
            }.getOrNull()
        }
    }
}
