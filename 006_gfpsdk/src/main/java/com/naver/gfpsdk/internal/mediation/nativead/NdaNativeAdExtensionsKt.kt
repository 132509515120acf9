package com.naver.gfpsdk.internal.mediation.nativead

import android.content.Context
import com.naver.ads.util.Validate
import com.naver.gfpsdk.GfpAdChoicesData
import com.naver.gfpsdk.GfpTheme
import com.naver.gfpsdk.internal.AdChoicesInfo
import com.naver.gfpsdk.internal.AdCreative
import com.naver.gfpsdk.internal.AdDetail
import com.naver.gfpsdk.internal.AdInfo
import com.naver.gfpsdk.internal.AdStyleType
import com.naver.gfpsdk.internal.AdLoaders.TextAsset

/**
 * Fails with "Native data is null." when the ad has no native data.
 */
internal fun AdInfo.requireAdDetail(): AdDetail {
    return Validate.checkNotNull(nativeData(), "Native data is null.")
}

/**
 * Fails when the style is missing or its type does not parse.
 */
internal fun AdInfo.adStyleType(): AdStyleType {
    val typeValue = adStyle()?.type
    return Validate.checkNotNull(
        AdStyleType.parse(typeValue),
        "AdStyleType is null or invalid."
    )
}

internal fun AdInfo.adCreative(): AdCreative? {
    return adStyle()?.creative()
}

/**
 * A missing style or creative passes a null visual key to the factory.
 */
internal fun AdInfo.resourceFilter(): ResourceFilter {
    val visualKey = adStyle()?.creative()?.visualKey()
    return ResourceFilter.factory.forVisualKey(visualKey)
}

internal fun AdInfo.adChoicesInfo(): AdChoicesInfo? {
    return adStyle()?.adChoicesInfo()
}

/**
 * Both URLs give OptOut, only a privacy URL gives Privacy, and only mute codes give AdMute. With
 * neither, or with no ad choices at all, the result is null.
 */
internal fun AdInfo.adChoicesData(context: Context): GfpAdChoicesData? {
    val choices = adChoices() ?: return null
    val privacyUrl = choices.privacyUrl()
    val muteCodes = choices.muteUrl()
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

internal fun AdDetail.mediaAssetText(): String? {
    return media()?.mediaAsset()?.text()
}

internal fun AdDetail.imageUrl(): String? {
    return image()?.imageAsset()?.url()
}

internal fun AdDetail.labelResources(theme: GfpTheme): Map<String, LabelResource> {
    val assetKeyLabelPairs = listOf(
        Pair("title", title()),
        Pair("body", body()),
        Pair("advertiser", advertiser()),
        Pair("call_to_action", callToAction()),
        Pair("notice", notice()),
    )
    // Assets that are null are skipped, so absent labels have no key in the map.
    val resources =
        assetKeyLabelPairs.mapNotNull { p -> p.second?.toLabelResource(p.first, theme) }
    val renderResources =
        extraTexts().mapNotNull { entry -> entry.value?.toLabelResource(entry.key, theme) }
    // associateBy keeps the last entry for each key. An extra text keyed "title" therefore
    // replaces the standard title.
    return (resources + renderResources).associateBy(LabelResource::key).toMap()
}

private fun TextAsset.toLabelResource(assetKey: String, theme: GfpTheme): LabelResource {
    val text = content()
    val description = descriptor()

    return LabelResource(
        assetKey,
        description,
        text,
        theme,
        extra()?.extraInfo(),
    )
}
