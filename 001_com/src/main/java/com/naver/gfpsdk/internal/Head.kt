/*
 * Holds a version and description pair that can be parcelled, written to JSON, and read back from
 * JSON through the companion's createFromJSONObject.
 */
package com.naver.gfpsdk.internal

import android.os.Parcelable
import com.naver.ads.util.json.JSONUnmarshallable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
data class Head(
    val version: String,
    val description: String
) : Parcelable {

    fun toJSONObject(): JSONObject = JSONObject()
        .put(KEY_VERSION, version)
        .put(KEY_DESCRIPTION, description)

    companion object : JSONUnmarshallable<Head> {
        const val KEY_VERSION = "version"
        const val KEY_DESCRIPTION = "description"

        @JvmStatic
        override fun createFromJSONObject(jsonObject: JSONObject?): Head? {
            // Returns null for null input or if construction throws; missing keys don't fail but
            // fall back to what optString returns by default.
            return jsonObject?.runCatching {
                Head(
                    version = optString(KEY_VERSION),
                    description = optString(KEY_DESCRIPTION)
                )
            }?.getOrNull()
        }
    }
}
