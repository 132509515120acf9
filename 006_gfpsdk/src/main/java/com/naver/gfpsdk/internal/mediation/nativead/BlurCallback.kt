/*
 * Callback with one method for a successful blur result and one for failure.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.graphics.drawable.Drawable

interface BlurCallback {
    fun onBlurred(blurDrawable: Drawable)

    fun onBlurFailed()
}
