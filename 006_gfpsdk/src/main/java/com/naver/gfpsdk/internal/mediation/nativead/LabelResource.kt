package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.gfpsdk.GfpTheme
import com.naver.gfpsdk.LabelOption
import com.naver.gfpsdk.internal.AdDetail
import com.naver.gfpsdk.internal.AdLoaders
import com.naver.gfpsdk.internal.TextLabelOption

data class LabelResource(
    override val key: String,
    override val link: AdDetail.Link?,
    val text: String,
    val theme: GfpTheme? = null,
    val style: AdLoaders.LabelStyle? = null
) : ContentResource {
    fun toLabelOption(): LabelOption {
        // A styled label needs both theme and style. If only one is set, it is dropped and a plain
        // text label is used.
        return if (theme != null && style != null) {
            StyledLabelOption(text, theme, style)
        } else {
            TextLabelOption(text)
        }
    }
}
