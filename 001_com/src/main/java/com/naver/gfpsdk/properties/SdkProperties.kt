package com.naver.gfpsdk.properties

import com.naver.ads.util.ClickHandler
import com.naver.ads.video.player.BufferDurationsMs
import com.naver.gfpsdk.GfpTheme
import com.naver.gfpsdk.mediation.GfpProviderOptions
import com.naver.gfpsdk.mediation.ProviderType

/**
 * Read-only SDK settings with timeouts in milliseconds. There are no setters; to change a value,
 * go through buildUpon() and build a new instance.
 */
interface SdkProperties {

    /** 통합 광고 요청 제한 시간 (단위: 밀리초) */
    val unifiedAdRequestTimeout: Long

    /** 배너 광고 요청 제한 시간 (단위: 밀리초) */
    val bannerAdRequestTimeout: Long

    /** 비디오 광고 요청 제한 시간 (단위: 밀리초) */
    val videoAdRequestTimeout: Long

    /** 리워드 광고 요청 제한 시간 (단위: 밀리초) */
    val rewardedAdRequestTimeout: Long

    /** 전면 광고 요청 제한 시간 (단위: 밀리초) */
    val interstitialAdRequestTimeout: Long

    /**
     * [클릭 핸들러][ClickHandler]. 광고를 클릭했을 때 클릭 이벤트를 처리합니다.
     */
    val clickHandler: ClickHandler

    /**
     * 설정된 [GfpProviderOptions]를 반환합니다.
     */
    val providerOptionsSet: Set<GfpProviderOptions>

    /**
     * 광고 음소거 여부를 반환합니다.
     */
    val muteAudio: Boolean

    /**
     * GFP SDK의 테마를 반환합니다.
     */
    val theme: GfpTheme

    /**
     * 버퍼 지속 시간 설정을 반환합니다.
     */
    val bufferDurationsMs: BufferDurationsMs

    /**
     * SDK 버전을 반환합니다.
     */
    val sdkVersion: String

    /**
     * 빌드 phase를 반환합니다.
     */
    val phase: String

    /**
     * OM SDK 파트너 이름을 반환합니다.
     */
    val omidPartnerName: String

    /**
     * 지정한 [ProviderType]과 일치하는 [GfpProviderOptions]를 반환합니다.
     */
    fun findProviderOptions(type: ProviderType): GfpProviderOptions?

    fun buildUpon(): SdkPropertiesBuilder
}
