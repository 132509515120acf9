/*
 * Provides a LabelOption that carries only the label text. Every style property for both normal
 * and dark theme is false or null, and each Context-based getter returns null, so it applies no
 * styling of its own.
 */
package com.naver.gfpsdk.internal

import android.content.Context
import com.naver.gfpsdk.LabelOption

/**
 * Equality and hashCode come from text alone, because the style members sit in the class body
 * rather than the constructor.
 */
internal data class DefaultLabelOption(override val text: String) : LabelOption {

    override val isBold: Boolean = false
    override val isBoldInDarkTheme: Boolean = false
    override val textColor: Int? = null
    override val textColorInDarkTheme: Int? = null
    override val bgColor: Int? = null
    override val bgColorInDarkTheme: Int? = null
    override val highlightedBgColor: Int? = null
    override val highlightedBgColorInDarkTheme: Int? = null
    override val borderColor: Int? = null
    override val borderColorInDarkTheme: Int? = null
    override val labelSpans: List<NativeComponent.NativeLabelStyle.NativeLabelStyleProperties.NativeLabelSpan>? = null
    override val labelSpansInDarkTheme: List<NativeComponent.NativeLabelStyle.NativeLabelStyleProperties.NativeLabelSpan>? = null

    /**
     * The context is ignored, and no choice between the normal and dark values is made.
     */
    override fun isBold(context: Context): Boolean? = null

    override fun getTextColor(context: Context): Int? = null

    override fun getBgColor(context: Context): Int? = null

    override fun getHighlightedBgColor(context: Context): Int? = null

    override fun getBorderColor(context: Context): Int? = null

    override fun getLabelSpans(context: Context): List<NativeComponent.NativeLabelStyle.NativeLabelStyleProperties.NativeLabelSpan>? = null
}
