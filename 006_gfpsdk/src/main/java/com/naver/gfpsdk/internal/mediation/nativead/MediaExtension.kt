package com.naver.gfpsdk.internal.mediation.nativead

import android.view.View
import android.widget.ImageView

/**
 * The view of a media extension (rich media): its root view, and the badge views drawn over it.
 */
internal interface MediaExtension {
    val view: View

    fun setBadgeViews(badgeViews: List<ImageView?>)
}
