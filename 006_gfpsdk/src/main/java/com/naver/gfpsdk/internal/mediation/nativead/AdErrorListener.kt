package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.gfpsdk.GfpError

/**
 * Receives the errors of an NDA ad's rendering.
 */
interface AdErrorListener {
    fun onAdError(error: GfpError)
}
