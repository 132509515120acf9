package com.naver.gfpsdk.internal.mediation.nativead

import android.view.View
import com.naver.ads.util.ClickHandler

/**
 * The ads that implements this interface is clickable by the user.
 *
 * @property clickableViews A set of View references that this ad can respond to clicks
 * @property clickHandler The handler for click events on the ad
 */
internal interface ClickableAd {
    /**
     * This may be null, so callers must handle an ad that exposes no clickable views.
     */
    val clickableViews: Set<View>?
    val clickHandler: ClickHandler
}
