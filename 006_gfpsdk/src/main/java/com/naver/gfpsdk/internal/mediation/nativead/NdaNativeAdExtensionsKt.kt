/*
 * Kotlin extension helpers that read parsed NDA ad data and shape it for rendering. They give the
 * ad style type, the visual and slot parts, the ad-choices variant and label resources keyed by
 * asset name. Required fields are checked with Validate, so a missing native data object or an
 * unknown style type makes the call fail instead of returning null.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import com.naver.ads.util.Validate
import com.naver.gfpsdk.GfpAdChoicesData
import com.naver.gfpsdk.GfpTheme
import com.naver.gfpsdk.internal.AdStyleSlots as AdChoicesInfo
import com.naver.gfpsdk.internal.AdStyleVisual as AdCreative
import com.naver.gfpsdk.internal.NativeData
import com.naver.gfpsdk.internal.AdInfo
import com.naver.gfpsdk.internal.AdStyleType
import com.naver.gfpsdk.internal.NativeComponent.NativeLabel as TextAsset

internal fun AdInfo.requireAdDetail(): NativeData {
    return Validate.checkNotNull(nativeData, "Native data is null.")
}

/**
 * The style type is required. A missing style or an unrecognised type value makes checkNotNull
 * fail with the given message.
 */
internal fun AdInfo.adStyleType(): AdStyleType {
    val typeValue = adStyle?.type
    return Validate.checkNotNull(
        AdStyleType.parse(typeValue),
        "AdStyleType is null or invalid."
    )
}

internal fun AdInfo.adCreative(): AdCreative? {
    return adStyle?.visual
}

internal fun AdInfo.resourceFilter(): ResourceFilter {
    val visualKey = adStyle?.visual?.key
    return ResourceFilter.forVisualKey(visualKey)
}

internal fun AdInfo.adChoicesInfo(): AdChoicesInfo? {
    return adStyle?.slots
}

/**
 * The variant depends on which strings are non-blank. A privacy URL plus mute codes gives OptOut,
 * only a privacy URL gives Privacy, and only mute codes gives AdMute. When both are blank, or
 * adChoice is null, no ad-choices data is returned.
 */
internal fun AdInfo.adChoicesData(context: Context): GfpAdChoicesData? {
    val choices = adChoice ?: return null
    val privacyUrl = choices.privacy
    val muteCodes = choices.mute
    return when {
        privacyUrl.isNotBlank() && muteCodes.isNotBlank() -> {
            val adMuteFeedbacks = NdaThemeUtils.createAdMuteFeedbacks(context, muteCodes)
            GfpAdChoicesData.OptOut(privacyUrl, adMuteFeedbacks)
        }

        privacyUrl.isNotBlank() -> {
            GfpAdChoicesData.Privacy(privacyUrl)
        }

        muteCodes.isNotBlank() -> {
            val adMuteFeedbacks = NdaThemeUtils.createAdMuteFeedbacks(context, muteCodes)
            GfpAdChoicesData.AdMute(adMuteFeedbacks)
        }

        else -> {
            null
        }
    }
}

internal fun NativeData.mediaAssetText(): String? {
    return media?.ext?.alt
}

internal fun NativeData.imageUrl(): String? {
    return media?.src
}

/**
 * Standard labels are read first, then extra text entries. Null labels are dropped on both sides.
 */
internal fun NativeData.labelResources(theme: GfpTheme): Map<String, LabelResource> {
    val assetKeyLabelPairs = listOf(
        Pair("title", title),
        Pair("body", desc),
        Pair("advertiser", sponsor),
        Pair("call_to_action", cta),
        Pair("notice", notice),
    )
    val resources =
        assetKeyLabelPairs.mapNotNull { p -> p.second?.toLabelResource(p.first, theme) }
    val renderResources =
        extraText.mapNotNull { entry -> entry.value?.toLabelResource(entry.key, theme) }
    // associateBy keeps the last element for a repeated key. So an extraText entry named "title"
    // replaces the standard title label.
    return (resources + renderResources).associateBy(LabelResource::key).toMap()
}

/**
 * The label's link is passed as the resource description, and its style comes from ext.
 */
private fun TextAsset.toLabelResource(assetKey: String, theme: GfpTheme): LabelResource {
    val text = text
    val description = link

    return LabelResource(
        assetKey,
        description,
        text,
        theme,
        ext?.style,
    )
}
