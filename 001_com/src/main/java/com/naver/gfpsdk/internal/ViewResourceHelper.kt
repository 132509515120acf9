package com.naver.gfpsdk.internal

import android.util.TypedValue
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Resource lookups that take the view whose context resolves them, for classes that are not
 * views themselves.
 */
internal interface ViewResourceHelper {

    @ColorInt
    fun getColorFromRes(view: View, @ColorRes resId: Int): Int = ContextCompat.getColor(view.context, resId)

    /**
     * Rounded down, like [ViewExtensions.dpToPxInt].
     */
    fun dpToPxInt(view: View, dp: Float): Int =
        Math.floor(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, view.resources.displayMetrics).toDouble()
        ).toInt()
}
