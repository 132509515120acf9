/*
 * Carries a label's text, link and optional styling as a content resource and converts it to a
 * label option.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.gfpsdk.GfpTheme
import com.naver.gfpsdk.LabelOption
import com.naver.gfpsdk.internal.NativeData
import com.naver.gfpsdk.internal.NativeComponent
import com.naver.gfpsdk.internal.DefaultLabelOption

internal data class LabelResource(
    override val key: String,
    override val link: NativeData.Link?,
    val text: String,
    val theme: GfpTheme? = null,
    val style: NativeComponent.NativeLabelStyle? = null
) : ContentResource {
    fun toLabelOption(): LabelOption {
        // A styled option needs both theme and style; missing either gives the default option.
        return if (theme != null && style != null) {
            StyledLabelOption(text, theme, style)
        } else {
            DefaultLabelOption(text)
        }
    }
}
