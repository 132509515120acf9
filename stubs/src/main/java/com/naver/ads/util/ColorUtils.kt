// Stand-in for the base library's ColorUtils (com.naver.ads.util): written from the callers in this project.
package com.naver.ads.util

import androidx.annotation.ColorInt
import kotlin.math.roundToInt

object ColorUtils {

    /**
     * Parses "#RRGGBB" or "#RRGGBBAA" (alpha last) to a color int.
     *
     * @throws IllegalArgumentException for any other form
     */
    @JvmStatic
    @ColorInt
    fun parseRGBAColor(color: String): Int {
        val hex = color.trim().removePrefix("#")
        val value = hex.toLongOrNull(16)
        require(value != null && (hex.length == 6 || hex.length == 8)) { "Unknown color: $color" }
        return if (hex.length == 6) {
            (0xFF000000L or value).toInt()
        } else {
            ((value and 0xFF) shl 24 or (value ushr 8)).toInt()
        }
    }

    /** Replaces the alpha of [color] with [alpha] in 0..1. */
    @JvmStatic
    @ColorInt
    fun setAlphaComponent(@ColorInt color: Int, alpha: Float): Int {
        val a = (alpha.coerceIn(0f, 1f) * 255).roundToInt()
        return (color and 0x00FFFFFF) or (a shl 24)
    }
}
