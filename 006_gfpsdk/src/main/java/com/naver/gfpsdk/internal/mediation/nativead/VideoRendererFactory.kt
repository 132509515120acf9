package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.gfpsdk.internal.AdOptionFactory

/**
 * Builds video renderer resource keys from common ad options and reports the matching AdCreator
 * type.
 */
interface VideoRendererFactory {

    fun createVideoRenderer(videoAdCommonParam: AdOptionFactory): VideoRenderer.ResourceKeys

    fun getRendererType(): VideoRenderer.AdCreator<out MediaExtension>
}
