/*
 * A parcelable pair of ratio and milliseconds for viewable impressions. toJson writes it to JSON,
 * and the companion's createFromJSONObject reads it back.
 */
package com.naver.gfpsdk.internal

import android.os.Parcelable
import androidx.annotation.VisibleForTesting
import com.naver.ads.util.json.JSONUnmarshallable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
data class ViewableImpConfig(
    val ratio: Double,
    val ms: Long,
) : Parcelable {

    fun toJson(): JSONObject = JSONObject().apply {
        put(KEY_RATIO, ratio)
        put(KEY_MS, ms)
    }

    companion object : JSONUnmarshallable<ViewableImpConfig> {

        @VisibleForTesting
        internal const val KEY_RATIO = "ratio"

        @VisibleForTesting
        internal const val KEY_MS = "ms"

        @VisibleForTesting
        internal const val DEFAULT_RATIO = 0.0

        /**
         * A null object yields null. Missing keys fall back, so {"ratio":0.5} gives ratio 0.5 and
         * ms 0. Any exception while building also yields null.
         */
        override fun createFromJSONObject(jsonObject: JSONObject?): ViewableImpConfig? =
            jsonObject?.let {
                runCatching {
                    ViewableImpConfig(
                        it.optDouble(KEY_RATIO, DEFAULT_RATIO),
                        it.optLong(KEY_MS)
                    )
                }.getOrNull()
            }
    }
}
