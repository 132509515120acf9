package com.naver.gfpsdk

import android.content.Context
import android.widget.FrameLayout
import com.naver.gfpsdk.internal.VideoAdMutableParam
import com.naver.gfpsdk.mediation.AdVideoPlayer

/**
 * A class for managing the loading and displaying of standalone video ads.
 */
class GfpVideoAdManager : BaseInStreamAdManager {
    /**
     * Creates a new [GfpVideoAdManager].
     *
     * @param context         A [Context] instance. This can be an `Activity`, `Application`, or any other instance.
     * @param adParam         An [AdParam] of the standalone video ad.
     * @param adVideoPlayer   An implementation of [AdVideoPlayer] playing video assets as to the ad.
     * @param adContainer     A container for the ad.
     */
    constructor(
        context: Context,
        adParam: AdParam,
        adVideoPlayer: AdVideoPlayer,
        adContainer: FrameLayout,
    ) : super(context, adParam, adVideoPlayer, adContainer)

    /**
     * Creates a new [GfpVideoAdManager].
     *
     * @param context         A [Context] instance. This can be an `Activity`, `Application`, or any other instance.
     * @param adParam         An [AdParam] of the standalone video ad.
     * @param adVideoPlayer   An implementation of [AdVideoPlayer] playing video assets as to the ad.
     * @param adContainer     A container for the ad.
     * @param linearAdType    A declared type of [LinearAdType]
     * @param playTimeOffsetMillis  A time stamp representing the current video playback point in milliseconds.
     */
    constructor(
        context: Context,
        adParam: AdParam,
        adVideoPlayer: AdVideoPlayer,
        adContainer: FrameLayout,
        linearAdType: LinearAdType,
        playTimeOffsetMillis: Long,
    ) : super(context, adParam, adVideoPlayer, adContainer, linearAdType, playTimeOffsetMillis)

    /**
     * Only timeoutMillis is applied from the properties. Passing null leaves the current timeout
     * unchanged.
     */
    public override fun setGfpVideoProperties(gfpVideoProperties: GfpVideoProperties?) {
        gfpVideoProperties?.let {
            timeoutMillis = it.timeoutMillis
        }
    }

    /**
     * A new param is built on each call. The click handler is read from the SdkProperties in
     * effect at call time, so a later setSdkProperties affects later calls.
     */
    public override fun getMutableParam(): VideoAdMutableParam {
        return VideoAdMutableParam(
            videoAdOptions = getVideoAdOptions(),
            adVideoPlayer = adVideoPlayer,
            adContainer = uiContainer,
            clickHandler = GfpSdk.getSdkProperties().clickHandler,
        )
    }
}
