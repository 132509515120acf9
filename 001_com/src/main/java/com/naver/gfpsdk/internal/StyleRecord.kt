/*
 * Holds the style values for a UI element, such as colors, alpha, corner radius, margins, shadow,
 * max width and a bit-flag gravity. They are read from a JSON object, written back to one and
 * passed as a Parcelable. createFromJSONObject and toJSONObject share one set of key constants, so
 * the two stay in step. toAndroidGravity turns the flag field into a value for Android's Gravity.
 */
package com.naver.gfpsdk.internal

import android.annotation.SuppressLint
import android.os.Parcelable
import android.view.Gravity
import com.naver.ads.util.json.JSONUnmarshallable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
data class StyleRecord(
    val bgColor: String?,
    val textColor: String?,
    val alpha: Float,
    val radius: Int,
    val leftMargin: Int,
    val topMargin: Int,
    val rightMargin: Int,
    val bottomMargin: Int,
    val shadowColor: String?,
    val shadowAlpha: Float,
    val shadowX: Int,
    val shadowY: Int,
    val shadowBlur: Int,
    val shadowSpread: Int,
    val maxWidth: Int,
    val gravity: Int,
    val bgColorInt: Int? = null,
    val shadowColorInt: Int? = null,
) : Parcelable {

    /**
     * For example, gravity 5 (0b00101) holds the LEFT and TOP flags and gives LEFT or TOP. Gravity
     * 48 (0b110000) matches the two center flags and the combined entry, and gives CENTER.
     */
    fun toAndroidGravity(): Int {
        // Every native flag fully contained in gravity contributes its Android gravity value
        val androidGravities = GRAVITY_MAP.mapNotNull { (nativeGravity, androidGravity) ->
            if (nativeGravity and gravity == nativeGravity) androidGravity else null
        }
        // With no mapped flag (gravity 0 has none) the result is Gravity.NO_GRAVITY.
        return androidGravities.fold(Gravity.NO_GRAVITY) { acc, i -> acc or i }
    }

    /**
     * Gravity is written in its raw flag form, not the Android value. bgColorInt and
     * shadowColorInt are not written, so a round trip through createFromJSONObject leaves them
     * null. A null color string removes its key instead of storing a value.
     */
    fun toJSONObject(): JSONObject {
        return JSONObject().also {
            it.put(BG_COLOR, bgColor)
            it.put(TEXT_COLOR, textColor)
            it.put(ALPHA, alpha)
            it.put(RADIUS, radius)
            it.put(LEFT_MARGIN, leftMargin)
            it.put(TOP_MARGIN, topMargin)
            it.put(RIGHT_MARGIN, rightMargin)
            it.put(BOTTOM_MARGIN, bottomMargin)
            it.put(SHADOW_COLOR, shadowColor)
            it.put(SHADOW_ALPHA, shadowAlpha)
            it.put(SHADOW_X, shadowX)
            it.put(SHADOW_Y, shadowY)
            it.put(SHADOW_BLUR, shadowBlur)
            it.put(SHADOW_SPREAD, shadowSpread)
            it.put(MAX_WIDTH, maxWidth)
            it.put(GRAVITY_KEY, gravity)
        }
    }

    companion object : JSONUnmarshallable<StyleRecord> {

        /**
         * Each key is a bit flag. The 0b110000 entry fires only when both center bits are set.
         */
        @SuppressLint("RtlHardcoded")
        private val GRAVITY_MAP = mapOf(
            (0b00001) to Gravity.LEFT,
            (0b00010) to Gravity.RIGHT,
            (0b00100) to Gravity.TOP,
            (0b01000) to Gravity.BOTTOM,
            (0b10000) to Gravity.CENTER_HORIZONTAL,
            (0b100000) to Gravity.CENTER_VERTICAL,
            (0b110000) to Gravity.CENTER
        )

        @Suppress("kotlin:S1192")
        private const val BG_COLOR = "bgColor"
        private const val TEXT_COLOR = "textColor"
        private const val ALPHA = "alpha"
        private const val RADIUS = "radius"
        private const val LEFT_MARGIN = "leftMargin"
        private const val TOP_MARGIN = "topMargin"
        private const val RIGHT_MARGIN = "rightMargin"
        private const val BOTTOM_MARGIN = "bottomMargin"
        private const val SHADOW_COLOR = "shadowColor"
        private const val SHADOW_ALPHA = "shadowAlpha"
        private const val SHADOW_X = "shadowX"
        private const val SHADOW_Y = "shadowY"
        private const val SHADOW_BLUR = "shadowBlur"
        private const val SHADOW_SPREAD = "shadowSpread"
        private const val MAX_WIDTH = "maxWidth"
        private const val GRAVITY_KEY = "gravity"

        @Suppress("JvmStatic", "TooGenericExceptionCaught")
        @JvmStatic
        override fun createFromJSONObject(jsonObject: JSONObject?): StyleRecord? {
            // Null input gives null rather than a default record.
            if (jsonObject == null) return null
            return try {
                // optString returns an empty string for a missing key, so the color fields are
                // never null here. The alpha values are read as strings and parsed, so a missing
                // or non-numeric value falls back to 1f. Missing int fields become 0.
                StyleRecord(
                    bgColor = jsonObject.optString(BG_COLOR),
                    textColor = jsonObject.optString(TEXT_COLOR),
                    alpha = jsonObject.optString(ALPHA).toFloatOrNull() ?: 1f,
                    radius = jsonObject.optInt(RADIUS),
                    leftMargin = jsonObject.optInt(LEFT_MARGIN),
                    topMargin = jsonObject.optInt(TOP_MARGIN),
                    rightMargin = jsonObject.optInt(RIGHT_MARGIN),
                    bottomMargin = jsonObject.optInt(BOTTOM_MARGIN),
                    shadowColor = jsonObject.optString(SHADOW_COLOR),
                    shadowAlpha = jsonObject.optString(SHADOW_ALPHA).toFloatOrNull() ?: 1f,
                    shadowX = jsonObject.optInt(SHADOW_X),
                    shadowY = jsonObject.optInt(SHADOW_Y),
                    shadowBlur = jsonObject.optInt(SHADOW_BLUR),
                    shadowSpread = jsonObject.optInt(SHADOW_SPREAD),
                    maxWidth = jsonObject.optInt(MAX_WIDTH),
                    gravity = jsonObject.optInt(GRAVITY_KEY)
                )
            } catch (e: Throwable) {
                // Any exception during parsing gives null instead of a partly built record.
                null
            }
        }
    }
}
