/*
 * Errors for an ad whose render, creative and product type no adapter serves. The error property
 * wraps the message in a GfpError whose sub type follows the product type.
 */
package com.naver.gfpsdk.internal

import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorSubType
import com.naver.gfpsdk.GfpErrorType

/**
 * No registered adapter serves the picked ad's render, creative and product type.
 */
internal open class AdapterNotFoundException(
    val network: AdNetwork,
    val format: AdFormat,
    val type: AdType,
) : Exception() {

    override val message: String
        get() = "Not found adapter. renderType[$network] creativeType[$format] productType[$type]"

    /**
     * Reads message through the override, so a detail exception's error carries the sub render
     * type too.
     */
    val error: GfpError
        get() = GfpError(GfpErrorType.LOAD_NOT_SUPPORTED_RENDERING_TYPE, notFoundSubType(), message)

    private fun notFoundSubType(): String = when (type) {
        AdType.INTERSTITIAL -> GfpErrorSubType.NOT_FOUND_INTERSTITIAL_ADAPTER
        AdType.REWARDED -> GfpErrorSubType.NOT_FOUND_REWARDED_ADAPTER
        AdType.INSTREAM_VIDEO -> GfpErrorSubType.NOT_FOUND_VIDEO_ADAPTER
        // A banner product type splits by creative type. For example, BANNER with NATIVE gives
        // NOT_FOUND_NATIVE_ADAPTER, and NATIVE_AD or UNKNOWN give the unknown sub type.
        AdType.BANNER -> when (format) {
            AdFormat.BANNER -> GfpErrorSubType.NOT_FOUND_BANNER_ADAPTER
            AdFormat.NATIVE -> GfpErrorSubType.NOT_FOUND_NATIVE_ADAPTER
            AdFormat.COMBINED -> GfpErrorSubType.NOT_FOUND_COMBINED_ADAPTER
            AdFormat.VIDEO -> GfpErrorSubType.NOT_FOUND_VIDEO_ADAPTER
            else -> GfpErrorSubType.NOT_FOUND_UNKNOWN_ADAPTER
        }
    }
}

/**
 * The same, with the sub render type that was looked for.
 */
internal class AdapterNotFoundDetailException(
    network: AdNetwork,
    format: AdFormat,
    type: AdType,
    val subRenderType: NativeAdType = NativeAdType.NONE,
) : AdapterNotFoundException(network, format, type) {

    /**
     * For example, it appends " renderSubType[NONE]" when no sub type is given.
     */
    override val message: String
        get() = super.message + " renderSubType[$subRenderType]"
}
