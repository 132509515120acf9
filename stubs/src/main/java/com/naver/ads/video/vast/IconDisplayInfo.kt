// Stand-in for the base library's IconDisplayInfo (com.naver.ads.video.vast): written from the callers in this project.
package com.naver.ads.video.vast

import com.naver.ads.video.vast.raw.Icon
import org.json.JSONObject

/**
 * A Linear icon drawn by the player's own overlay: an Icon of the given apiFramework whose StaticResource of the
 * given creativeType holds `{"code": <IconStaticResource name>, "value": <text>}`.
 */
class IconDisplayInfo private constructor(
    val icon: Icon,
    val staticResourceCode: IconStaticResource?,
    val resourceValue: String,
) {
    val clickThroughUrlTemplate: String?
        get() = icon.clickThroughUrlTemplate

    /** Whether the icon shows at this playback position. */
    fun canVisible(positionMs: Long): Boolean =
        positionMs >= icon.offsetMillis && (icon.durationMillis <= 0 || positionMs < icon.offsetMillis + icon.durationMillis)

    enum class IconStaticResource {
        NDA_PROVIDER,
        NDA_AD_PROVIDER,
        NDA_ELECTION_AD,
        NDA_EVENT_ALERT,
        NDA_KEYWORD_AD,
    }

    companion object {
        @JvmStatic
        fun of(icon: Icon, apiFramework: String, contentType: String): IconDisplayInfo? {
            if (!apiFramework.equals(icon.apiFramework, ignoreCase = true)) return null
            val content = icon.staticResources
                .firstOrNull { contentType.equals(it.creativeType, ignoreCase = true) }
                ?.content ?: return null
            val json = runCatching { JSONObject(content) }.getOrNull() ?: return null
            val code = json.optString("code")
            val staticResourceCode = IconStaticResource.values().firstOrNull { it.name.equals(code, ignoreCase = true) }
            return IconDisplayInfo(icon, staticResourceCode, json.optString("value"))
        }
    }
}
