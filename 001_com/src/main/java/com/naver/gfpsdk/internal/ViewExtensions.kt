/*
 * Supplies View extension helpers for unit conversion, resource lookup and layout, which become
 * usable inside any class that implements this interface. Every conversion reads density from the
 * view's own display metrics, so results follow the view's context. The measured-size helpers
 * treat GONE views as zero-sized. layoutAtPosition builds on those helpers, so it expects
 * measurement to have already run.
 */
package com.naver.gfpsdk.internal

import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

internal interface ViewExtensions {

    val View.displayMetricsCompat: DisplayMetrics
        get() = context.resources.displayMetrics

    val View.screenWidthInPixelsCompat: Int
        get() = displayMetricsCompat.widthPixels

    val View.screenWidthInDpCompat: Float
        get() = pixelsToDpFloat(screenWidthInPixelsCompat.toFloat())

    // GONE 상태인 뷰는 크기를 0으로 취급합니다.
    val View.measuredWidthCompat: Int
        get() = if (visibility == View.GONE) 0 else measuredWidth

    val View.measuredHeightCompat: Int
        get() = if (visibility == View.GONE) 0 else measuredHeight

    /**
     * The getter casts without checking, so it throws if layoutParams is null or of another type.
     */
    var View.marginLayoutParams: ViewGroup.MarginLayoutParams
        get() = layoutParams as ViewGroup.MarginLayoutParams
        set(value) {
            layoutParams = value
        }

    /**
     * Rounds down: 10dp at density 2.625 gives 26.25, which is returned as 26.
     */
    fun View.dpToPxInt(dp: Float): Int =
        TypedValue
            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetricsCompat)
            .let { Math.floor(it.toDouble()).toInt() }

    fun View.dpToPxFloat(dp: Float): Float =
        TypedValue
            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetricsCompat)
            .let { Math.floor(it.toDouble()).toFloat() }

    /**
     * Rounds half up: 26px at density 2.625 gives about 9.90, adding 0.5 makes 10.40, and
     * truncation gives 10.
     */
    fun View.pixelsToDpInt(pixels: Float): Int = (0.5f + pixelsToDpFloat(pixels)).toInt()

    fun View.pixelsToDpFloat(pixels: Float): Float = pixels / displayMetricsCompat.density

    fun View.getStringFromRes(@StringRes resId: Int): String = context.getString(resId)

    @ColorInt
    fun View.getColorFromRes(@ColorRes resId: Int): Int = ContextCompat.getColor(context, resId)

    fun View.getDrawableFromRes(@DrawableRes resId: Int): Drawable? = ContextCompat.getDrawable(context, resId)

    fun View.getDimenPixelSize(@DimenRes resId: Int): Int = context.resources.getDimensionPixelSize(resId)

    /**
     * Uses the GONE-aware sizes, so a GONE view is laid out as a zero-size box at left, top.
     */
    fun View.layoutAtPosition(left: Int, top: Int) =
        layout(left, top, left + measuredWidthCompat, top + measuredHeightCompat)
}
