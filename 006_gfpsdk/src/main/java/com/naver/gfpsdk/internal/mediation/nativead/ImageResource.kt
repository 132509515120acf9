/*
 * Describes one image asset of a native ad: key, optional link, resolved image plus optional
 * dark-mode image, alt text and style.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.gfpsdk.ResolvedImage
import com.naver.gfpsdk.internal.NativeData.Link
import com.naver.gfpsdk.internal.StyleRecord as ImageStyle

internal data class ImageResource(
    override val key: String,
    override val link: Link? = null,
    val image: ResolvedImage,
    val imageForDarkMode: ResolvedImage? = null,
    val altText: String? = null,
    val style: ImageStyle? = null
) : ContentResource
