/*
 * Provides a FrameLayout for ad choices whose drawable lookup returns null for both light and dark
 * mode.
 */
package com.naver.gfpsdk

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class GfpAdChoicesView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    fun getAdChoicesDrawableResId(isDarkMode: Boolean): Int? = null
}
