/*
 * Models a theme as a key and the ResolvedTheme it stands for, and decides dark mode: LIGHT and
 * DARK are fixed, while SYSTEM reads the context's night-mode setting.
 */
package com.naver.gfpsdk

import android.content.Context
import android.content.res.Configuration

/**
 * The theme of the SDK's views: a key, and the theme it resolves to.
 */
interface GfpTheme {
    val key: String

    val resolvedTheme: ResolvedTheme

    companion object {
        @JvmStatic
        fun parse(key: String?): GfpTheme? = ResolvedTheme.parse(key)
    }
}

@JvmName("isDarkModeOf")
fun isDarkMode(theme: ResolvedTheme, context: Context): Boolean = theme.isDarkMode(context)

fun Context.isDarkMode(): Boolean = ResolvedTheme.SYSTEM.isDarkMode(this)

fun ResolvedTheme.isDarkMode(context: Context): Boolean {
    return when (this) {
        ResolvedTheme.LIGHT -> false
        ResolvedTheme.DARK -> true
        ResolvedTheme.SYSTEM -> {
            val currentNightMode = context.resources.configuration?.run {
                // Masking keeps only the night bits of uiMode; a null configuration leaves null,
                // which is not UI_MODE_NIGHT_YES, so the result is false.
                uiMode and Configuration.UI_MODE_NIGHT_MASK
            }
            currentNightMode == Configuration.UI_MODE_NIGHT_YES
        }
    }
}
