/*
 * Helpers for the Facebook Audience Network mediation adapter. They push the SDK's user privacy
 * tags into AdSettings, read placement IDs and bid payloads from the per-request string map, read
 * the FAN test-mode option, map AdChoices placement codes to Gravity flags, and turn an AdError
 * into a stat type. Only the privacy call keeps state, in lastMixedAudience, and it is
 * synchronized on the object.
 */
package com.naver.gfpsdk.mediation

import android.view.Gravity
import androidx.annotation.CheckResult
import androidx.annotation.VisibleForTesting
import com.facebook.ads.AdError
import com.facebook.ads.AdSettings
import com.naver.ads.util.Validate
import com.naver.gfpsdk.EventTrackingStatType
import com.naver.gfpsdk.GfpSdk

object FanUtils {
    @VisibleForTesting
    internal const val APP_ID_KEY = "APP_ID"

    @VisibleForTesting
    internal const val PLACEMENT_ID_KEY = "PLACEMENT_ID"

    @VisibleForTesting
    internal const val PLATFORM_PLACEMENT_ID = "platform_placement_id"

    @VisibleForTesting
    internal const val BID_PAYLOAD_KEY = "bid_payload"

    @VisibleForTesting
    internal var lastMixedAudience: Boolean? = null

    private const val LIMITED_DATA_USE = "LDU"

    @JvmStatic
    @Synchronized
    fun setGlobalPrivacyPolicy() {
        // The data processing option is applied on every call, unlike the mixed-audience flag
        // below.
        AdSettings.setDataProcessingOptions(arrayOf(LIMITED_DATA_USE), 0, 0)
        val mixedAudience = GfpSdk.getUserProperties().tagForChildDirectedTreatment == true ||
                GfpSdk.getUserProperties().tagForUnderAgeOfConsent == true
        // lastMixedAudience starts null, so the first call always sets the flag; later calls set
        // it only when the value changes. A null tag counts as false.
        if (lastMixedAudience != mixedAudience) {
            lastMixedAudience = mixedAudience
            AdSettings.setMixedAudience(mixedAudience)
        }
    }

    @CheckResult
    fun getPlacementId(sdkRequestInfo: Map<String, String>): String {
        // A non-blank platform placement ID wins. Otherwise APP_ID "123" and PLACEMENT_ID "456"
        // give "123_456", with each part passed through Validate.checkStringNotBlank.
        return sdkRequestInfo[PLATFORM_PLACEMENT_ID]
            ?.takeIf { it.isNotBlank() }
            ?: "${Validate.checkStringNotBlank(sdkRequestInfo[APP_ID_KEY])}_${Validate.checkStringNotBlank(sdkRequestInfo[PLACEMENT_ID_KEY])}"
    }

    @CheckResult
    fun getBidPayload(sdkRequestInfo: Map<String, String>): String {
        // A missing or blank payload throws IllegalArgumentException.
        return sdkRequestInfo[BID_PAYLOAD_KEY]
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("Blank BidPayload")
    }

    @CheckResult
    fun isTestMode(): Boolean {
        // This is false when no FAN options are found or they are not FanProviderOptions.
        return (GfpSdk.getSdkProperties()
            .findProviderOptions(ProviderType.FAN) as? FanProviderOptions)
            ?.isTestMode()
            ?: false
    }

    // Placement 0 is top-left, 2 bottom-left, 3 bottom-right; anything else is top-right.
    fun convertAdChoicePlacementToGravity(adChoicePlacement: Int): Int {
        return when (adChoicePlacement) {
            0 -> Gravity.TOP or Gravity.LEFT
            2 -> Gravity.BOTTOM or Gravity.LEFT
            3 -> Gravity.BOTTOM or Gravity.RIGHT
            else -> Gravity.TOP or Gravity.RIGHT
        }
    }

    fun getStatType(adError: AdError?): EventTrackingStatType {
        // A null error also maps to ERROR.
        return when (adError?.errorCode) {
            AdError.NO_FILL_ERROR_CODE -> EventTrackingStatType.NO_FILL
            else -> EventTrackingStatType.ERROR
        }
    }
}
