/*
 * Default methods that convert dp and sp to pixels with a view's own display metrics and look up
 * colors, drawables, strings and dimensions through its context or resources. Most of the dp
 * helpers are aliases that end in dpToPixelsAsFloat, so a change there changes them all.
 * Number.dpToPixels is the only one that uses the system metrics instead.
 */
package com.naver.gfpsdk.internal

import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

/**
 * dp/px conversions and resource lookups for the NDA views that implement it. Sizes in dp become
 * pixels with the view's display density; integer results are rounded.
 */
internal interface DensityConverter {

    fun View.dpToPixelsAsFloat(dp: Number): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics)

    /**
     * Rounds to the nearest pixel. At density 2.625, 3 dp is 7.875 px and becomes 8, where a
     * floor-based helper gives 7.
     */
    fun View.dpToPixelsAsInt(dp: Number): Int = dpToPixelsAsFloat(dp).roundToInt()

    fun View.dpToPixels(dp: Number): Int = dpToPixelsAsInt(dp)

    fun dpToPixels(view: View, dp: Float): Int = view.dpToPixelsAsInt(dp)

    fun View.dp2px(dp: Number): Int = dpToPixelsAsInt(dp)

    fun View.dp(dp: Number): Int = dpToPixelsAsInt(dp)

    fun View.dpToPx(dp: Number): Int = dpToPixelsAsInt(dp)

    fun dpToPx(view: View, dp: Float): Int = view.dpToPixelsAsInt(dp)

    fun View.dpToPxAsFloat(dp: Number): Float = dpToPixelsAsFloat(dp)

    /**
     * Reads Resources.getSystem(), so it ignores any density that a view's own resources may
     * carry.
     */
    fun Number.dpToPixels(): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            toFloat(),
            android.content.res.Resources.getSystem().displayMetrics
        ).roundToInt()

    /**
     * Only divides by density: at density 3, 45 px is 15 dp.
     */
    fun View.pxToDp(px: Number): Float = px.toFloat() / resources.displayMetrics.density

    /**
     * Scaled pixels include the user's font size setting, unlike the dp helpers.
     */
    fun View.sp2pxF(sp: Number): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), resources.displayMetrics)

    @ColorInt
    fun View.getColorCompat(@ColorRes resId: Int): Int = ContextCompat.getColor(context, resId)

    @ColorInt
    fun View.colorOf(@ColorRes resId: Int): Int = getColorCompat(resId)

    fun View.getDrawableCompat(@DrawableRes resId: Int): Drawable? = ContextCompat.getDrawable(context, resId)

    fun View.getStringCompat(@StringRes resId: Int): String = context.getString(resId)

    /**
     * getDimensionPixelSize rounds and gives at least 1 px for a non-zero size; dimenToPx and
     * getDimension return the unrounded float.
     */
    fun View.getDimensionPixelSizeCompat(@DimenRes resId: Int): Int = resources.getDimensionPixelSize(resId)

    fun View.dimenToPx(@DimenRes resId: Int): Float = resources.getDimension(resId)

    fun View.getDimension(@DimenRes resId: Int): Float = resources.getDimension(resId)

    fun getDimension(view: ViewGroup, @DimenRes resId: Int): Float = view.resources.getDimension(resId)

    /**
     * Lays the view out at (left, top) with its measured size.
     */
    fun View.layoutAt(left: Int, top: Int) {
        // Needs a measure pass first. Before one, the measured size is 0 and the view gets an
        // empty frame.
        layout(left, top, left + measuredWidth, top + measuredHeight)
    }

    /**
     * Lays a child out at (left, top) with its measured size.
     */
    fun View.layoutChild(child: View, left: Int, top: Int) {
        child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
    }
}
