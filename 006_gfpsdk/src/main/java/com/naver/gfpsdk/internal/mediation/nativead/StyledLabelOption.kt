/*
 * Turns a label style into light and dark LabelOption values and picks between them on each call.
 * The regular values come from defaultStyle. Every value is computed once at construction. Only
 * the dark mode check is repeated, using the context passed to each getter.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import com.naver.gfpsdk.GfpTheme
import com.naver.gfpsdk.LabelOption
import com.naver.gfpsdk.internal.NativeComponent.NativeLabelStyle as LabelStyle
import com.naver.gfpsdk.internal.NativeComponent.NativeLabelStyle.NativeLabelStyleProperties.NativeLabelSpan as LabelSpan
import com.naver.gfpsdk.isDarkMode

internal data class StyledLabelOption(
    override val text: String,
    val theme: GfpTheme,
    val style: LabelStyle
) : LabelOption {
    // Each dark theme value falls back to its regular counterpart when the style does not define it.
    override val isBold: Boolean = style.defaultStyle?.isBold ?: false
    /**
     * Example: if defaultStyle.isBold is true and there is no darkStyle, isBoldInDarkTheme is
     * true. A missing defaultStyle makes isBold false rather than null, so the dark value then
     * falls back to false too.
     */
    override val isBoldInDarkTheme: Boolean = style.darkStyle?.isBold ?: isBold

    /**
     * Colors stay nullable, so if neither style defines a color, both the regular and the dark
     * value are null.
     */
    override val textColor: Int? = style.defaultStyle?.textColor
    override val textColorInDarkTheme: Int? = style.darkStyle?.textColor ?: textColor

    /**
     * The highlighted background reads bgColor, while the plain background reads defaultBgColor
     * from the same style.
     */
    override val highlightedBgColor: Int? = style.defaultStyle?.bgColor
    override val highlightedBgColorInDarkTheme: Int? = style.darkStyle?.bgColor ?: highlightedBgColor
    override val bgColor: Int? = style.defaultStyle?.defaultBgColor
    override val bgColorInDarkTheme: Int? = style.darkStyle?.defaultBgColor ?: bgColor

    override val borderColor: Int? = style.defaultStyle?.borderColor
    override val borderColorInDarkTheme: Int? = style.darkStyle?.borderColor ?: borderColor

    /**
     * Spans fall back as a whole list: a dark style that has its own spans replaces the regular
     * list instead of merging with it.
     */
    override val labelSpans: List<LabelSpan>? = style.defaultStyle?.labelSpans
    override val labelSpansInDarkTheme: List<LabelSpan>? = style.darkStyle?.labelSpans ?: labelSpans

    /**
     * Dark mode is checked on every call through the resolved theme and the given context, so
     * results can differ between calls or contexts.
     */
    override fun getTextColor(context: Context): Int? =
        if (theme.resolvedTheme.isDarkMode(context)) {
            textColorInDarkTheme
        } else {
            textColor
        }

    override fun getHighlightedBgColor(context: Context): Int? =
        if (theme.resolvedTheme.isDarkMode(context)) {
            highlightedBgColorInDarkTheme
        } else {
            highlightedBgColor
        }

    override fun getBgColor(context: Context): Int? =
        if (theme.resolvedTheme.isDarkMode(context)) {
            bgColorInDarkTheme
        } else {
            bgColor
        }

    override fun getBorderColor(context: Context): Int? =
        if (theme.resolvedTheme.isDarkMode(context)) {
            borderColorInDarkTheme
        } else {
            borderColor
        }

    /**
     * This overload depends on the context, while the isBold property always holds the regular
     * value.
     */
    override fun isBold(context: Context): Boolean =
        if (theme.resolvedTheme.isDarkMode(context)) {
            isBoldInDarkTheme
        } else {
            isBold
        }

    override fun getLabelSpans(context: Context): List<LabelSpan>? =
        if (theme.resolvedTheme.isDarkMode(context)) {
            labelSpansInDarkTheme
        } else {
            labelSpans
        }
}
