package com.naver.gfpsdk

import android.content.Context
import androidx.annotation.ColorInt
import com.naver.gfpsdk.internal.NativeComponent

/**
 * Interface of Label option.
 */
interface LabelOption {

    /**
     * Returns the label text.
     *
     * Note that the returned text cannot be Null.
     */
    val text: String

    /**
     * Returns the `true` if set to bold for the text.
     */
    val isBold: Boolean

    val isBoldInDarkTheme: Boolean

    /**
     * Returns the color value to set text color.
     * If the text color is not set, Null will return.
     */
    @get:ColorInt
    val textColor: Int?

    @get:ColorInt
    val textColorInDarkTheme: Int?

    /**
     * Returns the color value to set background color.
     * If the background color is not set, Null will return.
     */
    @get:ColorInt
    val bgColor: Int?

    @get:ColorInt
    val bgColorInDarkTheme: Int?

    /**
     * Returns the color value to set highlighted background color.
     * If the highlighted background color is not set, Null will return.
     */
    @get:ColorInt
    val highlightedBgColor: Int?

    @get:ColorInt
    val highlightedBgColorInDarkTheme: Int?

    /**
     * Returns the color value to set border color.
     * If the border color is not set, Null will return.
     */
    @get:ColorInt
    val borderColor: Int?

    @get:ColorInt
    val borderColorInDarkTheme: Int?

    /**
     * Returns the list of spans to change the text property with a set range.
     */
    val labelSpans: List<NativeComponent.NativeLabelStyle.NativeLabelStyleProperties.NativeLabelSpan>?

    val labelSpansInDarkTheme: List<NativeComponent.NativeLabelStyle.NativeLabelStyleProperties.NativeLabelSpan>?

    fun isBold(context: Context): Boolean? {
        // Unlike the color getters, dark mode never falls back to isBold, so a light-only bold
        // setting is ignored.
        return if (context.isDarkMode()) {
            this.isBoldInDarkTheme
        } else {
            this.isBold
        }
    }

    @ColorInt
    fun getTextColor(context: Context): Int? {
        // In dark mode an unset dark color falls back to the light one; light mode never reads
        // dark values. Null means neither is set.
        return if (context.isDarkMode()) {
            this.textColorInDarkTheme ?: this.textColor
        } else {
            this.textColor
        }
    }

    @ColorInt
    fun getBgColor(context: Context): Int? {
        return if (context.isDarkMode()) {
            this.bgColorInDarkTheme ?: this.bgColor
        } else {
            this.bgColor
        }
    }

    @ColorInt
    fun getHighlightedBgColor(context: Context): Int? {
        return if (context.isDarkMode()) {
            this.highlightedBgColorInDarkTheme ?: this.highlightedBgColor
        } else {
            this.highlightedBgColor
        }
    }

    @ColorInt
    fun getBorderColor(context: Context): Int? {
        return if (context.isDarkMode()) {
            this.borderColorInDarkTheme ?: this.borderColor
        } else {
            this.borderColor
        }
    }

    /**
     * Only a null dark list falls back. An empty dark list is returned as is, so dark mode shows
     * no spans.
     */
    fun getLabelSpans(context: Context): List<NativeComponent.NativeLabelStyle.NativeLabelStyleProperties.NativeLabelSpan>? {
        return if (context.isDarkMode()) {
            this.labelSpansInDarkTheme ?: this.labelSpans
        } else {
            this.labelSpans
        }
    }
}
