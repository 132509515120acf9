/*
 * Shows a placeholder: a frame filled with a theme-dependent background color and, when the
 * placeholder has an image, a centered image chosen for light or dark mode. The color and image
 * are set once at construction. On measure, the view takes the full available size and sizes the
 * image either to a fixed dp size or to 84 or 100 dp, depending on the available width.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.naver.ads.util.DeviceUtils
import com.naver.ads.util.MeasureUtils
import com.naver.gfpsdk.isDarkMode
import com.naver.gfpsdk.internal.DensityConverter

@SuppressLint("ViewConstructor")
internal class PlaceholderView(
    context: Context,
    private val resolvedTheme: com.naver.gfpsdk.ResolvedTheme,
    private val placeholder: com.naver.gfpsdk.Placeholder = com.naver.gfpsdk.Placeholder.DEFAULT,
) : FrameLayout(context), DensityConverter {
    private var imageView: ImageView? = null
    private val placeholderContext: Context = context

    init {
        applyBackgroundColor()
        addPlaceholderImage()
    }

    companion object {
        /**
         * Available width in dp at or above which the flexible image grows from 84 dp to 100 dp.
         */
        const val flexibleWidthThreshold = 220f
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val availableHeight = MeasureSpec.getSize(heightMeasureSpec)

        when(val imageSize = placeholder.image?.size) {
            is com.naver.gfpsdk.Placeholder.Image.Size.Flexible -> {
                imageView?.let {
                    // For example, 200 dp of width gives an 84 dp image and 360 dp gives 100 dp;
                    // the result is then converted back to pixels.
                    val imageSizeInDp = if (pxToDp(availableWidth.toFloat()) >= flexibleWidthThreshold) 100f else 84f
                    val imageSizeInPx = DeviceUtils.dpToPixels(placeholderContext, imageSizeInDp)
                    MeasureUtils.measureExactly(it, imageSizeInPx, imageSizeInPx)
                }
            }
            is com.naver.gfpsdk.Placeholder.Image.Size.Fixed -> {
                imageView?.let {
                    val imageWidthInPx = DeviceUtils.dpToPixels(placeholderContext, imageSize.width)
                    val imageHeightInPx = DeviceUtils.dpToPixels(placeholderContext, imageSize.height)
                    MeasureUtils.measureExactly(it, imageWidthInPx, imageHeightInPx)
                }
            }
            else -> {}
        }
        // The spec modes are ignored and super.onMeasure is not called, so only the image gets
        // measured.
        setMeasuredDimension(availableWidth, availableHeight)
    }

    private fun applyBackgroundColor() {
        val image = placeholder.background
        val defaultColor = image.default
        val darkModeColor = image.dark
        // The dark color is used only in dark mode and only when one is set; otherwise the default
        // color applies.
        if (resolvedTheme.isDarkMode(placeholderContext) && darkModeColor != null) {
            setBackgroundColor(darkModeColor)
        } else {
            setBackgroundColor(defaultColor)
        }
    }

    private fun addPlaceholderImage() {
        placeholder.image?.let { image ->
            val defaultImage = image.default
            val darkModeImage = image.dark
            ImageView(placeholderContext).apply {
                layoutParams = LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
                if (resolvedTheme.isDarkMode(context) && darkModeImage != null) {
                    setImageResource(darkModeImage)
                } else {
                    setImageResource(defaultImage)
                }
                // Keeping the reference lets onMeasure size the image; it stays null when there is
                // no image.
                imageView = this
                addView(this)
            }
        }
    }
}
