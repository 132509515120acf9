// Stand-in for the base library's DeviceUtils (com.naver.ads.util): written from the callers in this project.
package com.naver.ads.util

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.Surface
import java.util.Locale
import kotlin.math.roundToInt

/** dp/px conversion and screen values from the context's DisplayMetrics and Configuration. */
object DeviceUtils {

    @JvmStatic
    fun dpToPixels(context: Context, dp: Number): Int = dpToPixelsAsFloat(context, dp).roundToInt()

    @JvmStatic
    fun dpToPixelsAsFloat(context: Context, dp: Number): Float =
        dp.toFloat() * context.resources.displayMetrics.density

    @JvmStatic
    fun pixelsToDp(context: Context, pixels: Int): Int = pixelsToDpAsFloat(context, pixels).roundToInt()

    @JvmStatic
    fun pixelsToDpAsFloat(context: Context, pixels: Number): Float =
        pixels.toFloat() / context.resources.displayMetrics.density

    /** Screen width in dp. */
    @JvmStatic
    fun getScreenWidth(context: Context): Int? =
        getScreenWidthInPixels(context)?.let { pixelsToDp(context, it) }

    @JvmStatic
    fun getScreenWidthInPixels(context: Context): Int? = context.resources?.displayMetrics?.widthPixels

    @JvmStatic
    fun getScreenHeightInPixels(context: Context): Int? = context.resources?.displayMetrics?.heightPixels

    @JvmStatic
    fun getLocale(context: Context): Locale? =
        context.resources?.configuration?.locales?.takeIf { !it.isEmpty }?.get(0)

    /** The activity's current orientation as an ActivityInfo.SCREEN_ORIENTATION_* value. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getActivityInfoOrientation(activity: Activity): Int {
        val rotation = activity.windowManager.defaultDisplay.rotation
        val reversed = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270
        return if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (reversed) ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            if (reversed) ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /** Android 8.0 refuses a fixed orientation for translucent activities; that refusal is ignored. */
    @JvmStatic
    fun setRequestedOrientation(activity: Activity, orientation: Int) {
        try {
            activity.requestedOrientation = orientation
        } catch (ignored: IllegalStateException) {
        }
    }
}
