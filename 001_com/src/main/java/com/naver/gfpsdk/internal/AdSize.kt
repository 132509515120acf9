/*
 * A width and height pair in dp that converts to pixels, writes itself to JSON and is read back
 * from JSON through the companion.
 */
package com.naver.gfpsdk.internal

import android.content.Context
import android.os.Parcelable
import com.naver.ads.util.DeviceUtils
import com.naver.ads.util.json.JSONUnmarshallable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
data class AdSize(
    val width: Int,

    val height: Int,
) : Parcelable {

    fun getWidthInPixels(context: Context): Int {
        // A negative size is returned as -1 without conversion; for example width -1 stays -1
        // while width 320 goes through dpToPixels.
        return if (width < 0) -1 else DeviceUtils.dpToPixels(context, width)
    }

    fun getHeightInPixels(context: Context): Int {
        return if (height < 0) -1 else DeviceUtils.dpToPixels(context, height)
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put(KEY_WIDTH, width)
        json.put(KEY_HEIGHT, height)
        return json
    }

    companion object : JSONUnmarshallable<AdSize> {

        private const val KEY_WIDTH = "width"
        private const val KEY_HEIGHT = "height"

        @JvmStatic
        override fun createFromJSONObject(jsonObject: JSONObject?): AdSize? {
            if (jsonObject == null) {
                return null
            }

            // Missing keys give 0 through optInt, and any exception yields null instead of being
            // thrown.
            return runCatching {
                AdSize(
                    jsonObject.optInt(KEY_WIDTH),
                    jsonObject.optInt(KEY_HEIGHT),
                )
            }.getOrNull()
        }
    }
}
