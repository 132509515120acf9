package com.naver.gfpsdk.internal.mediation.nativead

/**
 * A media renderer that reports a click on the ad to its media (e.g. to the video's OMID session).
 */
internal interface ClickTrackingMediaRenderer {
    fun notifyAdClicked()
}
