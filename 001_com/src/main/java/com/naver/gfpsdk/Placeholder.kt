package com.naver.gfpsdk

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.FloatRange
import com.naver.ads.util.Validate

/**
 * Represents the placeholder image and background color
 *
 * @property image The image of the placeholder
 * @property background The background color of the placeholder
 */
data class Placeholder internal constructor(
    val image: Image?,
    val background: Background,
) {
    /**
     * Represents the image of the placeholder
     *
     * @property default The default image of the placeholder
     * @property dark The dark mode image of the placeholder
     * @property size The size of the placeholder, see the details of [Size]
     */
    data class Image(
        @DrawableRes val default: Int,
        @DrawableRes val dark: Int?,
        val size: Size,
    ) {
        /**
         * Represents the size of the placeholder.
         * There are two types of sizes: [Fixed] and [Flexible].
         */
        sealed interface Size {
            /**
             * Represents a fixed size for the placeholder
             *
             * @property width The width of the placeholder, must be greater than zero
             * @property height The height of the placeholder, must be greater than zero
             */
            data class Fixed(
                @FloatRange(from = 0.0)
                val width: Float,
                @FloatRange(from = 0.0)
                val height: Float,
            ) : Size {
                init {
                    Validate.checkArgument(width > 0 && height > 0, "Placeholder image size must be greater than zero. width: $width, height: $height")
                }
            }

            /**
             * Represents a flexible size for the placeholder
             */
            object Flexible : Size
        }
    }

    /**
     * Represents the background color of the placeholder
     *
     * @property default The default background color of the placeholder
     * @property dark The dark mode background color of the placeholder
     */
    data class Background(
        @ColorInt val default: Int,
        @ColorInt val dark: Int?,
    )

    companion object {
        /**
         * The default image has a fixed 22 by 20 size and sets both light and dark drawables, so
         * its dark image is never null.
         */
        internal val defaultImage =
            Image(
                default = R.drawable.gfp__ad__placeholder_image_light,
                dark = R.drawable.gfp__ad__placeholder_image_dark,
                size = Image.Size.Fixed(22f, 20f),
            )

        /**
         * Both colors are parsed once, when the companion object is initialized. Setting both
         * means the default background always has a dark color.
         */
        internal val defaultBackground =
            Background(
                default = Color.parseColor("#F5F8FB"),
                dark = Color.parseColor("#48484B"),
            )

        /**
         * Represents the default placeholder
         */
        @JvmField
        val DEFAULT =
            Placeholder(
                image = defaultImage,
                background = defaultBackground,
            )
    }
}
