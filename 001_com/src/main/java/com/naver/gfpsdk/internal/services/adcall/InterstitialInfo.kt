/*
 * Holds an interstitial ad's skip settings, writing them to JSON and reading them back under the
 * same three keys; being Parcelable lets it travel in Android parcels.
 */
package com.naver.gfpsdk.internal.services.adcall

import android.os.Parcelable
import com.naver.ads.util.json.JSONUnmarshallable
import com.naver.ads.util.toTrueOrFalseBoolean
import com.naver.ads.util.toZeroOrOneInt
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
data class InterstitialInfo(
    val adSkippAble: Boolean,
    val skipMin: Int,
    val skipAfter: Int
) : Parcelable {

    fun toJson() = JSONObject().apply {
        // The flag is written as an int, matching the optInt read in createFromJSONObject.
        put(AD_SKIPPABLE_KEY, adSkippAble.toZeroOrOneInt())
        put(SKIP_MIN_KEY, skipMin)
        put(SKIP_AFTER_KEY, skipAfter)
    }

    companion object : JSONUnmarshallable<InterstitialInfo> {
        private const val AD_SKIPPABLE_KEY = "adSkippable"
        private const val SKIP_MIN_KEY = "skipMin"
        private const val SKIP_AFTER_KEY = "skipAfter"

        @JvmStatic
        override fun createFromJSONObject(jsonObject: JSONObject?): InterstitialInfo? = runCatching {
            // The return leaves the whole function, so a null object yields null directly; any
            // exception thrown later becomes null through getOrNull.
            jsonObject ?: return null

            // Missing keys read as 0 and negatives are clamped, e.g. skipMin -5 becomes 0;
            // positive values pass unchanged.
            val skipMin = jsonObject.optInt(SKIP_MIN_KEY, 0)
                .coerceAtLeast(0)
            val skipAfter = jsonObject.optInt(SKIP_AFTER_KEY, 0)
                .coerceAtLeast(0)

            InterstitialInfo(
                adSkippAble = jsonObject.optInt(AD_SKIPPABLE_KEY, 0).toTrueOrFalseBoolean(),
                skipMin, skipAfter
            )
        }.getOrNull()
    }
}
