package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import com.naver.ads.util.ColorUtils
import com.naver.gfpsdk.AdStyleOption
import com.naver.gfpsdk.GfpTheme
import com.naver.gfpsdk.internal.StyleRecord as ImageStyle
import com.naver.gfpsdk.isDarkMode

internal class ThemedAdStyleOption(
    private val theme: GfpTheme?,
    private val style: ImageStyle?
) : AdStyleOption {

    /**
     * Any parse failure makes the whole result null, even when the other color would have parsed.
     */
    override fun getBackgroundColor(context: Context): Int? = runCatching {
        style?.bgColor?.let { ColorUtils.parseRGBAColor(it) }.let { color ->
            val resolvedTheme = theme?.resolvedTheme
            if (resolvedTheme != null && resolvedTheme.isDarkMode(context)) {
                // The style has no dark variant, so dark mode uses the default color too; a null
                // theme always uses the default.
                color
            } else {
                color
            }
        }
    }.getOrNull()
}
