/*
 * Static helpers that check and read MAX request parameters for the AppLovin adapters. They locate
 * the hosting Activity, read the unit ID and SDK key from the request map, format the bid price,
 * and map a requested banner size to a MAX ad format.
 */
package com.naver.gfpsdk.mediation

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

import androidx.annotation.VisibleForTesting

import com.applovin.mediation.MaxAdFormat
import com.naver.ads.util.Validate
import com.naver.gfpsdk.internal.AdInfo
import com.naver.gfpsdk.internal.AdSize

import kotlin.Pair

object AppLovinUtils {

    /**
     * Key for the unit ID in the sdkRequestInfo map.
     */
    @VisibleForTesting
    internal const val UNIT_KEY = "AdUnitID"

    /**
     * Key for the SDK key in the sdkRequestInfo map.
     */
    @VisibleForTesting
    internal const val APP_KEY = "SDKKey"

    const val DYNAMIC_BID_KEY = "jC7Fp"

    const val ZERO_FLOAT = 0.0f

    @JvmStatic
    internal fun getActivity(context: Context): Activity? {
        return when (context) {
            is Activity -> context
            is ContextWrapper -> getActivity(context.baseContext)
            else -> throw IllegalArgumentException("Please use the Activity for Max Interstitial / Rewarded Ads.")
        }
    }

    internal fun getUnitID(sdkRequestInfo: Map<String, String>): String {
        // A missing key yields null from the map, and that null goes through the same blank check
        // as an empty value.
        return Validate.checkStringNotBlank(
            sdkRequestInfo[UNIT_KEY],
            "Empty Max Unit ID."
        )
    }

    internal fun getAppKey(sdkRequestInfo: Map<String, String>): String {
        return Validate.checkStringNotBlank(
            sdkRequestInfo[APP_KEY],
            "Empty Max Application ID."
        )
    }

    // Falls back to "0.0" when the price cannot be parsed.
    internal fun getBidPrice(adInfo: AdInfo): String {
        return runCatching {
            // A negative price such as -2 is raised to 0.0 and returned as "0.0".
            adInfo.bidPrice.toFloat().coerceAtLeast(ZERO_FLOAT).toString()
        }.getOrDefault("0.0")
    }

    internal fun getBannerSize(adSizes: List<AdSize>?): Pair<MaxAdFormat, AdSize> {
        // Only the first requested size is used; for [728x90, 320x50] the result is LEADER. A null
        // or empty list is rejected by the collection check.
        val requestSize = Validate.checkCollectionNotEmpty(adSizes, "request sizes.").first()

        return when {
            // Any size other than 320x50, 728x90 or 300x250 throws.
            requestSize.width == 320 && requestSize.height == 50 ->
                Pair(MaxAdFormat.BANNER, requestSize)

            requestSize.width == 728 && requestSize.height == 90 ->
                Pair(MaxAdFormat.LEADER, requestSize)

            requestSize.width == 300 && requestSize.height == 250 ->
                Pair(MaxAdFormat.MREC, requestSize)

            else -> throw IllegalArgumentException(
                "Invalid request size for banner. (input width: ${requestSize.width} height: ${requestSize.height}"
            )
        }
    }
}
