package com.naver.gfpsdk.properties

import com.naver.ads.util.CustomTabsClickHandler
import com.naver.ads.util.DefaultClickHandler
import com.naver.ads.video.player.BufferDurationsMs
import com.naver.gfpsdk.GfpTheme
import com.naver.gfpsdk.ResolvedTheme
import com.naver.gfpsdk.internal.DefaultSdkProperties
import com.naver.gfpsdk.mediation.GfpProviderOptions
import com.naver.gfpsdk.mediation.ProviderType

/**
 * SDK 동작과 관련한 설정을 빌드합니다.
 *
 * @property bannerAdRequestTimeout 배너 광고 요청 제한 시간입니다. 단위 ms.
 * @property videoAdRequestTimeout 비디오 광고 요청 제한 시간입니다. 단위 ms.
 * @property unifiedAdRequestTimeout 통합 광고 요청 제한 시간입니다. 단위 ms.
 * @property rewardedAdRequestTimeout 리워드 광고 요청 제한 시간입니다. 단위 ms.
 * @property interstitialAdRequestTimeout 전면 광고 요청 제한 시간입니다. 단위 ms.
 * @property providerOptions [ProviderType]과 [GfpProviderOptions] 쌍의 [Map]입니다. 불필요한 경우 비워둘 수 있습니다.
 * @property muteAudio 비디오 광고 기본 음소거 여부입니다.
 * @property theme GFP SDK의 테마입니다. 기본값은 [ResolvedTheme.LIGHT]입니다.
 * @property bufferDurationsMs 버퍼 지속 시간 설정입니다.
 */
class SdkPropertiesBuilder {
    private var unifiedAdRequestTimeout: Long
    private var bannerAdRequestTimeout: Long
    private var videoAdRequestTimeout: Long
    private var rewardedAdRequestTimeout: Long
    private var interstitialAdRequestTimeout: Long
    private var providerOptions: MutableMap<ProviderType, GfpProviderOptions>
    private var muteAudio: Boolean
    private var theme: GfpTheme
    private var bufferDurationsMs: BufferDurationsMs

    /**
     * Defaults: every timeout is 60_000 ms (60 s), there are no provider options, audio is muted,
     * the theme is LIGHT and buffer durations use their defaults.
     */
    constructor() {
        unifiedAdRequestTimeout = 60_000L
        bannerAdRequestTimeout = 60_000L
        videoAdRequestTimeout = 60_000L
        rewardedAdRequestTimeout = 60_000L
        interstitialAdRequestTimeout = 60_000L
        providerOptions = mutableMapOf()
        muteAudio = true
        theme = ResolvedTheme.LIGHT
        bufferDurationsMs = BufferDurationsMs()
    }

    /**
     * Copies every value except clickHandler, which build() picks again.
     */
    constructor(properties: SdkProperties) {
        unifiedAdRequestTimeout = properties.unifiedAdRequestTimeout
        bannerAdRequestTimeout = properties.bannerAdRequestTimeout
        videoAdRequestTimeout = properties.videoAdRequestTimeout
        rewardedAdRequestTimeout = properties.rewardedAdRequestTimeout
        interstitialAdRequestTimeout = properties.interstitialAdRequestTimeout
        // If the set holds two options with the same providerType, associateBy keeps the last one.
        providerOptions = properties.providerOptionsSet.associateBy { it.providerType }.toMutableMap()
        muteAudio = properties.muteAudio
        theme = properties.theme
        bufferDurationsMs = properties.bufferDurationsMs
    }

    /**
     * 배너 광고 요청 제한 시간을 밀리초 단위로 설정합니다.
     */
    fun bannerAdRequestTimeout(bannerAdRequestTimeout: Long) = apply {
        this.bannerAdRequestTimeout = bannerAdRequestTimeout
    }

    /**
     * 비디오 광고 요청 제한 시간을 밀리초 단위로 설정합니다.
     */
    fun videoAdRequestTimeout(videoAdRequestTimeout: Long) = apply {
        this.videoAdRequestTimeout = videoAdRequestTimeout
    }

    /**
     * 통합 광고 요청 제한 시간을 밀리초 단위로 설정합니다.
     */
    fun unifiedAdRequestTimeout(unifiedAdRequestTimeout: Long) = apply {
        this.unifiedAdRequestTimeout = unifiedAdRequestTimeout
    }

    /**
     * 리워드 광고 요청 제한 시간을 밀리초 단위로 설정합니다.
     */
    fun rewardedAdRequestTimeout(rewardedAdRequestTimeout: Long) = apply {
        this.rewardedAdRequestTimeout = rewardedAdRequestTimeout
    }

    /**
     * 전면 광고 요청 제한 시간을 밀리초 단위로 설정합니다.
     */
    fun interstitialAdRequestTimeout(interstitialAdRequestTimeout: Long) = apply {
        this.interstitialAdRequestTimeout = interstitialAdRequestTimeout
    }

    /**
     * [ProviderType]을 키로 하는 [GfpProviderOptions]를 설정합니다.
     */
    fun addProviderOptions(providerOptions: GfpProviderOptions) = apply {
        // Replaces any option already stored for the same providerType.
        this.providerOptions[providerOptions.providerType] = providerOptions
    }

    /**
     * 여러 [GfpProviderOptions]를 [ProviderType]을 키로 하여 한 번에 설정합니다.
     */
    fun addAllProviderOptionsSet(providerOptionsSet: Set<GfpProviderOptions>) = apply {
        // Entries of the same type overwrite the existing ones. Within the set, the last option of
        // a type wins.
        providerOptions.putAll(providerOptionsSet.associateBy { it.providerType })
    }

    /**
     * 광고 음소거 여부를 설정합니다.
     */
    fun muteAudio(muteAudio: Boolean) = apply {
        this.muteAudio = muteAudio
    }

    /**
     * GFP SDK의 테마를 설정합니다.
     */
    fun theme(theme: GfpTheme) = apply {
        this.theme = theme
    }

    /**
     * 버퍼 지속 시간 설정을 지정합니다.
     */
    fun bufferDurationsMs(bufferDurationsMs: BufferDurationsMs) = apply {
        this.bufferDurationsMs = bufferDurationsMs
    }

    /**
     * Every call makes a new SdkProperties from the current values, so the builder can be changed
     * and built again.
     */
    fun build(): SdkProperties {
        // Custom Tabs를 사용할 수 있으면 CustomTabsClickHandler를 사용합니다.
        val clickHandler = when {
            // Custom Tabs availability is checked each time build() runs, not when the builder is
            // created.
            CustomTabsClickHandler.isAvailableCustomTabs() -> CustomTabsClickHandler()
            else -> DefaultClickHandler()
        }
        return DefaultSdkProperties.create(
            bannerAdRequestTimeout = bannerAdRequestTimeout,
            videoAdRequestTimeout = videoAdRequestTimeout,
            unifiedAdRequestTimeout = unifiedAdRequestTimeout,
            rewardedAdRequestTimeout = rewardedAdRequestTimeout,
            interstitialAdRequestTimeout = interstitialAdRequestTimeout,
            clickHandler = clickHandler,
            providerOptionsSet = providerOptions.values.toSet(),
            muteAudio = muteAudio,
            theme = theme,
            bufferDurationsMs = bufferDurationsMs
        )
    }
}
