package com.naver.gfpsdk.internal

import android.widget.FrameLayout
import com.naver.ads.util.ClickHandler
import com.naver.gfpsdk.GfpVideoAdOptions
import com.naver.gfpsdk.mediation.AdVideoPlayer

/**
 * The request of an in-stream video ad: its options, the app's player and the container the ad UI
 * is laid in.
 */
data class VideoAdMutableParam(
    val videoAdOptions: GfpVideoAdOptions,
    val adVideoPlayer: AdVideoPlayer,
    val adContainer: FrameLayout,
    val clickHandler: ClickHandler? = null
)
