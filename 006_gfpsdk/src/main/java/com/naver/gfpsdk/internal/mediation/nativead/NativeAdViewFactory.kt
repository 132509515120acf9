/*
 * Contract for building and binding a normal native ad's view inside a parent using the given ad
 * options; implementers must also be Identifiable.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.view.ViewGroup
import com.naver.gfpsdk.GfpNativeAdOptions

internal interface NativeAdViewFactory : Identifiable {
    fun createView(
        parent: ViewGroup,
        nativeAdOptions: GfpNativeAdOptions,
        nativeNormalAd: NativeNormalAd
    ): NativeAdBinder
}
