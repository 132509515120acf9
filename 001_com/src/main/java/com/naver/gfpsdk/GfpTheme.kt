package com.naver.gfpsdk

import android.content.Context
import android.content.res.Configuration

fun ResolvedTheme.isDarkMode(context: Context): Boolean {
    return when (this) {
        ResolvedTheme.LIGHT -> false
        ResolvedTheme.DARK -> true
        ResolvedTheme.SYSTEM -> {
            // A null configuration leaves currentNightMode null, so SYSTEM resolves to light. The
            // mask keeps only the night bits of uiMode.
            val currentNightMode = context.resources.configuration?.run {
                uiMode and Configuration.UI_MODE_NIGHT_MASK
            }
            currentNightMode == Configuration.UI_MODE_NIGHT_YES
        }
    }
}
