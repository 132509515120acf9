package com.naver.gfpsdk.provider

import android.view.Gravity
import androidx.annotation.CheckResult
import androidx.annotation.VisibleForTesting
import com.facebook.ads.AdError
import com.naver.ads.util.Validate
import com.naver.gfpsdk.EventTrackingStatType
import com.naver.gfpsdk.GfpSdk

object FanUtils {

    // FAN SDK의 광고 요청 시 필요한 값
    @VisibleForTesting
    internal const val APP_ID_KEY = "APP_ID"
    @VisibleForTesting
    internal const val PLACEMENT_ID_KEY = "PLACEMENT_ID"

    // 플랫폼 측의 값 중 특정 키가 지정되면 임의의 값을 사용할 수 있기 위한 KEY
    @VisibleForTesting
    internal const val PLATFORM_PLACEMENT_ID = "platform_placement_id"
    @VisibleForTesting
    internal const val BID_PAYLOAD_KEY = "bid_payload"

    @CheckResult
    fun getPlacementId(sdkRequestInfo: Map<String, String?>): String {
        // sdkRequestInfo 내부에 특정 키에 대응하는 값이 존재하면, 그 값을 아이디로 사용하도록 지정할 수 있음.
        return sdkRequestInfo[PLATFORM_PLACEMENT_ID]?.takeUnless { it.isBlank() } ?: run {
            // A blank platform_placement_id is skipped, so the ID is built as APP_ID + "_" +
            // PLACEMENT_ID; for example "123" and "456" give "123_456".
            Validate.checkStringNotBlank(sdkRequestInfo[APP_ID_KEY]) + "_" + Validate.checkStringNotBlank(sdkRequestInfo[PLACEMENT_ID_KEY])
        }
    }

    @CheckResult
    fun getBidPayload(sdkRequestInfo: Map<String, String?>): String {
        // require throws IllegalArgumentException when the payload is missing or blank, so the !!
        // below cannot fail.
        require(!sdkRequestInfo[BID_PAYLOAD_KEY].isNullOrBlank()) { "Blank BidPayload" }
        return sdkRequestInfo[BID_PAYLOAD_KEY]!!
    }

    @CheckResult
    fun isTestMode(): Boolean {
        val fanProviderOptions = GfpSdk.getSdkProperties().findProviderOptions(ProviderType.FAN) as? FanProviderOptions
        // Missing options, or options that are not FanProviderOptions, mean test mode is off.
        return fanProviderOptions?.isTestMode() == true
    }

    // AdChoices 배치 값(0: 좌상단, 2: 좌하단, 3: 우하단, 그 외: 우상단)을 Gravity로 변환
    fun convertAdChoicePlacementToGravity(adChoicePlacement: Int): Int {
        return when (adChoicePlacement) {
            0 -> Gravity.TOP or Gravity.LEFT
            2 -> Gravity.BOTTOM or Gravity.LEFT
            3 -> Gravity.BOTTOM or Gravity.RIGHT
            else -> Gravity.TOP or Gravity.RIGHT
        }
    }

    fun getStatType(adError: AdError?): EventTrackingStatType {
        // A null error is reported as ERROR, never NO_FILL.
        return if (adError?.errorCode == AdError.NO_FILL_ERROR_CODE) {
            EventTrackingStatType.NO_FILL
        } else {
            EventTrackingStatType.ERROR
        }
    }
}
