package com.naver.gfpsdk.internal

import android.content.Context
import com.naver.gfpsdk.LabelOption

internal data class DefaultLabelOption(private val text: String) : LabelOption {

    private var bold: Boolean = false
    private var boldInDarkTheme: Boolean = false
    private var textColor: Int? = null
    private var textColorInDarkTheme: Int? = null
    private var bgColor: Int? = null
    private var bgColorInDarkTheme: Int? = null
    private var highlightedBgColor: Int? = null
    private var highlightedBgColorInDarkTheme: Int? = null
    private var borderColor: Int? = null
    private var borderColorInDarkTheme: Int? = null
    private var labelSpans: List<NativeAdData.LabelSpan>? = null
    private var labelSpansInDarkTheme: List<NativeAdData.LabelSpan>? = null

    override fun getText(): String = text

    override fun isBold(): Boolean = bold

    override fun isBoldInDarkTheme(): Boolean = boldInDarkTheme

    override fun getTextColor(): Int? = textColor

    override fun getTextColorInDarkTheme(): Int? = textColorInDarkTheme

    override fun getBgColor(): Int? = bgColor

    override fun getBgColorInDarkTheme(): Int? = bgColorInDarkTheme

    override fun getHighlightedBgColor(): Int? = highlightedBgColor

    override fun getHighlightedBgColorInDarkTheme(): Int? = highlightedBgColorInDarkTheme

    override fun getBorderColor(): Int? = borderColor

    override fun getBorderColorInDarkTheme(): Int? = borderColorInDarkTheme

    override fun getLabelSpans(): List<NativeAdData.LabelSpan>? = labelSpans

    override fun getLabelSpansInDarkTheme(): List<NativeAdData.LabelSpan>? = labelSpansInDarkTheme

    override fun isBold(context: Context): Boolean? = null

    override fun getTextColor(context: Context): Int? = null

    override fun getBgColor(context: Context): Int? = null

    override fun getHighlightedBgColor(context: Context): Int? = null

    override fun getBorderColor(context: Context): Int? = null

    override fun getLabelSpans(context: Context): MutableList<NativeAdData.LabelSpan>? = null
}
