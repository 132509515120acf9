/*
 * Adapts a GfpNativeAd to the GfpNativeSimpleAd contract by pairing it with a NativeTemplateApi
 * built from the simple-ad options and the wrapped ad's normalApi. Lifecycle and identity calls
 * (destroy, ad param, provider name, response info, context info, call id) go straight to the
 * wrapped ad. Content and rendering queries (image, extra texts and images, style option,
 * invalidation, media data, obstruction views, visual key) go through the template api.
 */
package com.naver.gfpsdk

import android.view.View

import com.naver.gfpsdk.mediation.NativeSimpleApi
import com.naver.gfpsdk.mediation.NativeTemplateApi

class GfpNativeTemplateAd(
    nativeSimpleAdOptions: GfpNativeSimpleAdOptions,
    private val nativeAd: GfpNativeAd
) : GfpNativeSimpleAd() {
    /**
     * Created once at construction and returned by getNativeSimpleApi, so every content getter and
     * every caller of that method work on the same instance.
     */
    private val nativeTemplateApi: NativeSimpleApi = NativeTemplateApi(
        nativeSimpleAdOptions,
        nativeAd.normalApi
    )

    override fun getNativeSimpleApi(): NativeSimpleApi = nativeTemplateApi

    /**
     * Only the wrapped ad is destroyed here; nativeTemplateApi is not called.
     */
    override fun destroy() {
        nativeAd.destroy()
    }

    override fun getAdParam(): AdParam = nativeAd.adParam

    override fun getAdProviderName(): String = nativeAd.adProviderName

    override fun getResponseInfo(): GfpResponseInfo = nativeAd.responseInfo

    override fun getAdContextInfo(): AdContextInfo? = nativeAd.adContextInfo

    override fun getAdCallId(): String? = nativeAd.adCallId

    override fun getImage(): Image? = nativeTemplateApi.image

    override fun getExtraText(key: String): String? = nativeTemplateApi.getExtraText(key)

    override fun getExtraTextWithOption(key: String): LabelOption? = nativeTemplateApi.getExtraTextWithOption(key)

    override fun getExtraImage(key: String): Image? = nativeTemplateApi.getExtraImage(key)

    override fun getAdStyleOption(): AdStyleOption? = nativeTemplateApi.adStyleOption

    override fun isAdInvalidated(): Boolean = nativeTemplateApi.isAdInvalidated

    override fun getMediaData(): GfpMediaData = nativeTemplateApi.mediaData

    override fun registerFriendlyObstructionView(view: View?) {
        nativeTemplateApi.registerFriendlyObstructionView(view)
    }

    override fun getVisualKey(): String? = nativeTemplateApi.visualKey
}
