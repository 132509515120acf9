package com.naver.gfpsdk.caching

import com.naver.gfpsdk.GfpNativeTemplateOptions

/**
 * 광고 캐시의 타입을 나타내는 sealed interface
 */
sealed interface GfpAdCacheType {

    /**
     * 핸드크래프트 네이티브 광고 캐시 타입
     */
    object NativeAd : GfpAdCacheType

    /**
     * 심플 네이티브(템플릿) 광고 캐시 타입
     *
     * @param nativeTemplateOptions 템플릿 광고 옵션
     */
    data class NativeSimpleAd(
        val nativeTemplateOptions: GfpNativeTemplateOptions? = null,
    ) : GfpAdCacheType
}
