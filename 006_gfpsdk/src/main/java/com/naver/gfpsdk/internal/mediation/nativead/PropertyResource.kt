/*
 * Holds a keyed string value that can also be read as an RGBA color.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import androidx.annotation.ColorInt
import com.naver.ads.util.ColorUtils

data class PropertyResource(
    override val key: String,
    val value: String
) : Resource {
    /**
     * Any parse failure is caught and returned as null.
     */
    @ColorInt
    fun toColor(): Int? = runCatching { ColorUtils.parseRGBAColor(value) }.getOrNull()
}
