package com.naver.gfpsdk

import android.content.Context

/**
 * Style of a native ad that the app may apply around it.
 */
interface AdStyleOption {
    /**
     * The background color for the current theme of [context], or null when the ad has none.
     */
    fun getBackgroundColor(context: Context): Int?
}
