package com.naver.gfpsdk.internal.mediation.nativead

import android.view.View

/**
 * The rendering options of a native ad view: the asset views, keyed by asset, that open the ad's
 * links when clicked, besides the click handler and friendly obstructions of every ad.
 */
interface BaseRenderingOptions : ClickableAd {
    val clickableViews: Map<String, View>
}
