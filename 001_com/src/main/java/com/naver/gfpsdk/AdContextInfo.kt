/*
 * Exposes an ad context JSON string as a read-only string map parsed once at construction, keeping
 * the raw string for parceling, toString and toJsonObject.
 */
package com.naver.gfpsdk

import android.os.Parcelable
import com.naver.ads.NasLogger
import com.naver.gfpsdk.internal.PickedAd
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

/**
 * Read-only map view of the ad context [json]. Invalid JSON yields an empty map.
 */
@Parcelize
class AdContextInfo(val json: String) : Map<String, String> by parseFields(json), Parcelable {

    override fun toString(): String {
        return json
    }

    /**
     * Reparses on each call and, unlike the map view, throws on invalid JSON.
     */
    fun toJsonObject(): JSONObject {
        return JSONObject(json)
    }

    companion object {
        private val LOG_TAG = AdContextInfo::class.java.simpleName

        fun parseFields(json: String): Map<String, String> {
            // Catches any exception from parsing or conversion, not only malformed JSON.
            return PickedAd.runCatching {
                JSONObject(json).toMap()
            }.getOrElse { e ->
                NasLogger.w(LOG_TAG, "Failed to parse json: $json", e)
                return@getOrElse emptyMap()
            }
        }
    }
}
