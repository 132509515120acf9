package com.naver.gfpsdk.internal

import android.os.Parcelable
import com.naver.ads.util.json.JSONUnmarshallable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

/**
 * The `config` of the ad call response: the viewable impression criteria and the video auto play
 * settings that the adapters of this response use.
 */
@Parcelize
data class AdConfig(
    val activeViewImpressionValue: ViewableImpConfig?,
    val autoPlayConfig: AutoPlayConfig?,
) : Parcelable {

    fun toJson(): JSONObject = JSONObject().apply {
        put(KEY_ACTIVE_VIEW_IMPRESSION, activeViewImpressionValue?.toJson())
        put(KEY_AUTO_PLAY, autoPlayConfig?.toJSONObject())
    }

    companion object : JSONUnmarshallable<AdConfig> {
        const val KEY_ACTIVE_VIEW_IMPRESSION = "activeViewImpression"
        const val KEY_AUTO_PLAY = "autoPlay"

        /**
         * A null object gives null; a missing part is null.
         */
        @JvmStatic
        override fun createFromJSONObject(jsonObject: JSONObject?): AdConfig? =
            jsonObject?.let {
                runCatching {
                    AdConfig(
                        activeViewImpressionValue = ViewableImpConfig.createFromJSONObject(it.optJSONObject(KEY_ACTIVE_VIEW_IMPRESSION)),
                        autoPlayConfig = AutoPlayConfig.createFromJSONObject(it.optJSONObject(KEY_AUTO_PLAY))
                    )
                }.getOrNull()
            }
    }
}
