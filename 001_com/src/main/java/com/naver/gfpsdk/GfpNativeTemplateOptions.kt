/*
 * Holds native ad options together with a map from visual key to NativeTemplateAdView.Factory, and
 * offers a Builder that either starts from defaults or copies an existing instance for
 * modification. Registering a factory under a visual key that is already present replaces the
 * earlier factory, because the builder stores factories in a map keyed by visual key.
 */
package com.naver.gfpsdk

import com.naver.gfpsdk.mediation.NativeTemplateAdView

import kotlin.SinceKotlin

/**
 * 네이티브 광고 템플릿 옵션입니다.
 */
data class GfpNativeTemplateOptions @JvmOverloads constructor(
    val nativeAdOptions: GfpNativeAdOptions = GfpNativeAdOptions.Builder().build(),
    val nativeTemplateAdViewFactories: Map<String, NativeTemplateAdView.Factory> = emptyMap()
) {
    /**
     * With a SinceKotlin version this high, Kotlin callers cannot use buildUpon, while Java
     * callers still can; from Kotlin, Builder(options) does the same thing.
     */
    @SinceKotlin("999.9")
    fun buildUpon(): Builder = Builder(this)

    /**
     * 네이티브 광고 템플릿 옵션 빌더입니다.
     *
     * 수정용 빌더 입니다.
     */
    class Builder(nativeTemplateOptions: GfpNativeTemplateOptions) {
        private var nativeAdOptions = nativeTemplateOptions.nativeAdOptions
        // toMutableMap copies the source map, so adding factories through the builder leaves the
        // options it was created from unchanged.
        private val nativeTemplateAdViewFactories: MutableMap<String, NativeTemplateAdView.Factory> =
            nativeTemplateOptions.nativeTemplateAdViewFactories.toMutableMap()

        /**
         * 기본 사용을 위한 빌더 입니다.
         */
        constructor() : this(GfpNativeTemplateOptions())

        /**
         * 광고 옵션을 설정합니다.
         */
        fun setNativeAdOptions(nativeAdOptions: GfpNativeAdOptions): Builder =
            apply { this.nativeAdOptions = nativeAdOptions }

        /**
         * NativeTemplateAdView.Factory 등록
         */
        fun addNativeTemplateAdViewFactory(visualKey: String, nativeTemplateAdViewFactory: NativeTemplateAdView.Factory): Builder =
            apply { nativeTemplateAdViewFactories[visualKey] = nativeTemplateAdViewFactory }

        /**
         * 네이티브 광고 템플릿 옵션를 생성합니다.
         */
        fun build(): GfpNativeTemplateOptions = GfpNativeTemplateOptions(
            nativeAdOptions = nativeAdOptions,
            nativeTemplateAdViewFactories = nativeTemplateAdViewFactories
        )
    }

    companion object {
        const val DEFAULT_VISUAL_KEY = "default_visual_key"
    }
}
