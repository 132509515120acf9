// Stand-in for the base library's CubicBezierInterpolator (com.naver.ads.animation): written from the callers in this project.
package com.naver.ads.animation

import android.view.animation.Interpolator
import android.view.animation.PathInterpolator

/** A cubic Bézier easing curve from (0,0) to (1,1) with the two given control points. */
class CubicBezierInterpolator(x1: Float, y1: Float, x2: Float, y2: Float) :
    Interpolator by PathInterpolator(x1, y1, x2, y2) {

    companion object {
        /** The CSS "ease-in" curve. */
        @JvmField
        val EASE_IN = CubicBezierInterpolator(0.42f, 0f, 1f, 1f)
    }
}
