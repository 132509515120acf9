/*
 * Parcelable model of an ad style, made of a type, an id and optional visual and slot settings. It
 * can be parsed from JSON and written back to JSON.
 */
package com.naver.gfpsdk.internal

import android.os.Parcelable
import com.naver.ads.util.json.JSONUnmarshallable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
data class AdStyle(
    val type: String,
    val id: String,
    val visual: AdStyleVisual?,
    val slots: AdStyleSlots?
) : Parcelable {

    companion object AdStyleCompanion : JSONUnmarshallable<AdStyle> {
        const val KEY_TYPE = "type"
        const val KEY_ID = "id"
        const val KEY_VISUAL = "visual"
        const val KEY_SLOTS = "slots"

        @JvmStatic
        override fun createFromJSONObject(jsonObject: JSONObject?): AdStyle? {
            // A missing object yields null rather than an empty style.
            jsonObject ?: return null

            // Any exception thrown while parsing the nested visual or slots turns the whole result
            // into null. optString gives an empty string for a missing type or id.
            return runCatching {
                AdStyle(
                    jsonObject.optString(KEY_TYPE),
                    jsonObject.optString(KEY_ID),
                    AdStyleVisual.createFromJSONObject(jsonObject.optJSONObject(KEY_VISUAL)),
                    AdStyleSlots.createFromJSONObject(jsonObject.optJSONObject(KEY_SLOTS))
                )
            }.getOrNull()
        }
    }

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put(KEY_TYPE, type)
            put(KEY_ID, id)
            // JSONObject.put with a null value removes the key, so an absent visual or slots is
            // left out of the output.
            put(KEY_VISUAL, visual?.toJson())
            put(KEY_SLOTS, slots?.toJson())
        }
    }
}
