/*
 * Holds the SDK-wide settings read by ad loaders: per-format request timeouts, the mute default,
 * theme, player buffer durations, the click handler and per-provider options. Instances come only
 * from create, which passes the fixed values through the private constructor. It then assigns the
 * click handler and a copy of the provider options set, whose setters are private. The default
 * constants give 60-second timeouts and muted audio. buildUpon passes this object to
 * SdkPropertiesBuilder as its starting point.
 */
package com.naver.gfpsdk.internal

import com.naver.ads.util.ClickHandler
import com.naver.ads.util.DefaultClickHandler
import com.naver.ads.video.player.BufferDurationsMs
import com.naver.gfpsdk.GfpTheme
import com.naver.gfpsdk.mediation.GfpProviderOptions
import com.naver.gfpsdk.mediation.ProviderType
import com.naver.gfpsdk.properties.SdkProperties
import com.naver.gfpsdk.properties.SdkPropertiesBuilder
import java.util.concurrent.CopyOnWriteArraySet

internal class DefaultSdkProperties private constructor(
    override val bannerAdRequestTimeout: Long,
    override val videoAdRequestTimeout: Long,
    override val unifiedAdRequestTimeout: Long,
    override val rewardedAdRequestTimeout: Long,
    override val interstitialAdRequestTimeout: Long,
    override val muteAudio: Boolean,
    override val theme: GfpTheme,
    override val bufferDurationsMs: BufferDurationsMs,
) : SdkProperties {
    /**
     * Starts as a DefaultClickHandler and is replaced once by create; outside code can only read
     * it.
     */
    override var clickHandler: ClickHandler = DefaultClickHandler()
        private set

    /**
     * Replaced in create with a CopyOnWriteArraySet copy of the caller's set, so later changes to
     * the caller's set are not seen here.
     */
    override var providerOptionsSet: Set<GfpProviderOptions> =
        CopyOnWriteArraySet<GfpProviderOptions>()
        private set

    override val sdkVersion: String
        get() = "8.16.0"

    override val phase: String
        get() = "real"

    override val omidPartnerName: String
        get() = "ExampleCorp"

    /**
     * Returns the first options entry whose provider type matches, or null when none does; if
     * several share one type, iteration order decides.
     */
    override fun findProviderOptions(type: ProviderType): GfpProviderOptions? =
        providerOptionsSet.firstOrNull { it.providerType == type }

    override fun buildUpon(): SdkPropertiesBuilder {
        return SdkPropertiesBuilder(this)
    }

    companion object {
        /**
         * 배너 광고 요청 기본 타임아웃으로 60000ms(60s) 입니다.
         */
        const val DEFAULT_BANNER_TIMEOUT: Long = 60000
        /**
         * 비디오 광고 요청 기본 타임아웃으로 60000ms(60s) 입니다.
         */
        const val DEFAULT_VIDEO_TIMEOUT: Long = 60000
        /**
         * 통합 광고 요청 기본 타임아웃으로 60000ms(60s) 입니다.
         */
        const val DEFAULT_UNIFIED_TIMEOUT: Long = 60000
        /**
         * 보상형 광고 요청 기본 타임아웃으로 60000ms(60s) 입니다.
         */
        const val DEFAULT_REWARDED_TIMEOUT: Long = 60000
        /**
         * 전면 광고 요청 기본 타임아웃으로 60000ms(60s) 입니다.
         */
        const val DEFAULT_INTERSTITIAL_TIMEOUT: Long = 60000
        /**
         * 기본 음소거 설정입니다.
         */
        const val DEFAULT_MUTE_AUDIO: Boolean = true

        @JvmStatic
        fun create(
            bannerAdRequestTimeout: Long,
            videoAdRequestTimeout: Long,
            unifiedAdRequestTimeout: Long,
            rewardedAdRequestTimeout: Long,
            interstitialAdRequestTimeout: Long,
            clickHandler: ClickHandler,
            providerOptionsSet: Set<GfpProviderOptions>,
            muteAudio: Boolean,
            theme: GfpTheme,
            bufferDurationsMs: BufferDurationsMs
        ): SdkProperties {
            return DefaultSdkProperties(
                bannerAdRequestTimeout,
                videoAdRequestTimeout,
                unifiedAdRequestTimeout,
                rewardedAdRequestTimeout,
                interstitialAdRequestTimeout,
                muteAudio,
                theme,
                bufferDurationsMs
            ).apply {
                this.clickHandler = clickHandler
                // Copies the argument so the caller keeps no handle on the stored set.
                this@apply.providerOptionsSet = CopyOnWriteArraySet(providerOptionsSet)
            }
        }
    }
}
