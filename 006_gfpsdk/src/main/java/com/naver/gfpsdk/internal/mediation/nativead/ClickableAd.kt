package com.naver.gfpsdk.internal.mediation.nativead

import android.view.View
import com.naver.ads.util.ClickHandler

/**
 * The ads that implements this interface is clickable by the user.
 *
 * @property friendlyObstructionViews A set of View references over the ad that measurement must not count as hiding it
 * @property clickHandler The handler for click events on the ad
 */
interface ClickableAd {
    /**
     * This may be null, so callers must handle an ad that exposes no clickable views.
     */
    val friendlyObstructionViews: Set<View>?
    val clickHandler: ClickHandler
}
