// Stand-in for the base library's TextViewUtils (com.naver.ads.util): written from the callers in this project.
package com.naver.ads.util

import android.text.StaticLayout
import android.text.TextPaint
import android.widget.TextView

/** Line counting for a text before any view shows it, through StaticLayout. */
object TextViewUtils {

    /** What StaticLayout needs from a TextView; [width] is the layout width in pixels. */
    data class TextMeasurementParams(
        val textPaint: TextPaint,
        val width: Int,
        val lineSpacingExtra: Float,
        val lineSpacingMultiplier: Float,
    )

    @JvmStatic
    fun toTextMeasurementParams(textView: TextView): TextMeasurementParams =
        TextMeasurementParams(
            TextPaint(textView.paint),
            (textView.width - textView.compoundPaddingLeft - textView.compoundPaddingRight).coerceAtLeast(0),
            textView.lineSpacingExtra,
            textView.lineSpacingMultiplier,
        )

    @JvmStatic
    fun getStaticLayout(params: TextMeasurementParams, text: CharSequence): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, params.textPaint, params.width.coerceAtLeast(0))
            .setLineSpacing(params.lineSpacingExtra, params.lineSpacingMultiplier)
            .build()

    @JvmStatic
    fun getTextLineCount(params: TextMeasurementParams, text: CharSequence): Int =
        getStaticLayout(params, text).lineCount
}
