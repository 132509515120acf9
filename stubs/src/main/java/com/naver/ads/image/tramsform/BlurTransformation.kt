// Stand-in for the base library's BlurTransformation (com.naver.ads): written from the callers in this project.
package com.naver.ads.image.tramsform

import android.graphics.Bitmap
import kotlin.math.max
import kotlin.math.min

/**
 * Shrinks the bitmap by [sampling], then blurs it with three box-blur passes of [radius] pixels
 * (close to a gaussian blur). The result keeps the reduced size.
 */
class BlurTransformation @JvmOverloads constructor(
    private val radius: Int = 15,
    private val sampling: Int = 10,
) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val s = max(1, sampling)
        val width = max(1, source.width / s)
        val height = max(1, source.height / s)
        val scaled = Bitmap.createScaledBitmap(source, width, height, true)
            .copy(Bitmap.Config.ARGB_8888, true)
        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        val r = max(0, radius)
        if (r > 0) {
            val buffer = IntArray(pixels.size)
            repeat(3) {
                boxBlur(pixels, buffer, width, height, r, horizontal = true)
                boxBlur(buffer, pixels, width, height, r, horizontal = false)
            }
        }
        scaled.setPixels(pixels, 0, width, 0, 0, width, height)
        return scaled
    }

    /** Averages every channel over a window of 2r+1 pixels along one axis. */
    private fun boxBlur(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        val lines = if (horizontal) h else w
        val length = if (horizontal) w else h
        for (line in 0 until lines) {
            fun index(i: Int) = if (horizontal) line * w + i else i * w + line
            for (i in 0 until length) {
                var a = 0
                var red = 0
                var green = 0
                var blue = 0
                val from = max(0, i - r)
                val to = min(length - 1, i + r)
                for (j in from..to) {
                    val c = src[index(j)]
                    a += c ushr 24
                    red += (c shr 16) and 0xFF
                    green += (c shr 8) and 0xFF
                    blue += c and 0xFF
                }
                val n = to - from + 1
                dst[index(i)] = ((a / n) shl 24) or ((red / n) shl 16) or ((green / n) shl 8) or (blue / n)
            }
        }
    }
}
