package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import com.naver.gfpsdk.GfpTheme
import com.naver.gfpsdk.LabelOption
import com.naver.gfpsdk.internal.adloaders.LabelSpan
import com.naver.gfpsdk.internal.adloaders.LabelStyle
import com.naver.gfpsdk.isDarkMode

/**
 * Pairs each label value with a dark theme value. The getters that take a Context pick one by
 * whether the resolved theme is dark in that context.
 */
internal data class StyledLabelOption(
    override val text: String,
    val theme: GfpTheme,
    val style: LabelStyle
) : LabelOption {
    // Each dark theme value falls back to its regular counterpart when the style does not define it.
    private val bold: Boolean = style.darkStyle?.bold ?: false
    /**
     * Never null: when neither style sets bold, both values are false.
     */
    private val boldInDarkTheme: Boolean = style.defaultStyle?.bold ?: bold

    val textColor: Int? = style.darkStyle?.textColor
    /**
     * Colors and spans stay null when neither style sets them, and the getters return that null as
     * is.
     */
    val textColorInDarkTheme: Int? = style.defaultStyle?.textColor ?: textColor

    override val highlightedBgColor: Int? = style.darkStyle?.highlightedBgColor
    val highlightedBgColorInDarkTheme: Int? = style.defaultStyle?.highlightedBgColor ?: highlightedBgColor
    val bgColor: Int? = style.darkStyle?.bgColor
    val bgColorInDarkTheme: Int? = style.defaultStyle?.bgColor ?: bgColor

    val borderColor: Int? = style.darkStyle?.borderColor
    val borderColorInDarkTheme: Int? = style.defaultStyle?.borderColor ?: borderColor

    val labelSpans: List<LabelSpan>? = style.darkStyle?.labelSpans
    val labelSpansInDarkTheme: List<LabelSpan>? = style.defaultStyle?.labelSpans ?: labelSpans

    /**
     * Ignores the theme, while isBold(context) chooses by it.
     */
    override fun isBold(): Boolean =
        bold

    fun isBoldInDarkTheme(): Boolean =
        boldInDarkTheme

    override fun getTextColor(context: Context): Int? =
        if (theme.resolvedTheme.isDarkMode(context)) {
            textColorInDarkTheme
        } else {
            textColor
        }

    fun getHighlightedBgColor(context: Context): Int? =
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

    fun isBold(context: Context): Boolean =
        if (theme.resolvedTheme.isDarkMode(context)) {
            boldInDarkTheme
        } else {
            bold
        }

    fun getLabelSpans(context: Context): List<LabelSpan>? =
        if (theme.resolvedTheme.isDarkMode(context)) {
            labelSpansInDarkTheme
        } else {
            labelSpans
        }
}
