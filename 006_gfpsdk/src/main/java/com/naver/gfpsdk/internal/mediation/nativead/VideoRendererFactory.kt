/*
 * Creates video renderers from common video ad parameters and exposes the creator type they come
 * from.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.gfpsdk.internal.VideoAdCommonParam

internal interface VideoRendererFactory {

    fun createVideoRenderer(videoAdCommonParam: VideoAdCommonParam): MediaExtensionAd.ResourceKeys

    fun getRendererType(): MediaExtensionAd.AdCreator<out MediaExtension>
}
