/*
 * Maps creative visual keys to template layouts and inflates the chosen layout into a bound native
 * ad view. findByVisualKey picks the entry, and then createView builds that entry's view under a
 * parent.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.naver.gfpsdk.GfpNativeAdOptions
import com.naver.gfpsdk.GfpNativeAdView
import com.naver.gfpsdk.mediation.NativeSimpleTemplateView
import com.naver.gfpsdk.mediation.nda.R

internal enum class NativeSimpleTemplate(
    val visualKey: String,
    @LayoutRes layoutId: Int
) : NativeAdViewFactory {
    SHOPPING_LABEL(
        visualKey = "NORMAL_IMAGE_SHOPPINGLABEL",
        layoutId = R.layout.gfp__ad__shopping_label_view_container
    ),
    SPECIAL_SHOPPING_NDA(
        visualKey = "NORMAL_IMAGE_SHOPPING_H84",
        layoutId = R.layout.gfp__ad__special_shopping_nda_view_container
    ),
    /**
     * Shares its layout with SPECIAL_SHOPPING_NDA; only the visual key differs.
     */
    SPECIAL_SHOPPING_NDA_LIGHTING(
        visualKey = "NORMAL_IMAGE_SHOPPING_H84_LIGHTING",
        layoutId = R.layout.gfp__ad__special_shopping_nda_view_container
    ),
    SPECIAL_TRAVELLING_NDA(
        visualKey = "NORMAL_IMAGE_TRAVEL",
        layoutId = R.layout.gfp__ad__special_travelling_nda_view_container
    );

    @LayoutRes
    override val id: Int = layoutId

    override fun createView(
        parent: ViewGroup,
        nativeAdOptions: GfpNativeAdOptions,
        nativeNormalAd: NativeNormalAd
    ): NativeAdBinder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        // The layout root must be a GfpNativeAdView or the cast throws. attachToRoot is false, so
        // parent only supplies layout params and the caller adds the view.
        val view = inflater.inflate(id, parent, false) as GfpNativeAdView
        val nativeSimpleTemplateView: NativeSimpleTemplateView =
            view.findViewById(R.id.assets_container)
        return NativeAdBinder(view, nativeAdOptions, nativeNormalAd, nativeSimpleTemplateView)
    }

    companion object Lookup {
        @JvmStatic
        fun findByVisualKey(visualKey: String?): NativeSimpleTemplate? {
            // Exact, case-sensitive match on visualKey; a null or unknown key returns null.
            return values().find { t -> t.visualKey == visualKey }
        }
    }
}
