/*
 * Holds an autoplay time limit and a control type, with Int.MAX_VALUE for the time meaning no
 * limit. It can be sent in a Parcel and written to JSON under the "time" and "controlType" keys.
 * The companion reads the same keys back, falling back to the defaults when a key is missing.
 */
package com.naver.gfpsdk.internal

import android.os.Parcelable
import androidx.annotation.VisibleForTesting
import com.naver.ads.util.json.JSONUnmarshallable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
data class AutoPlayConfig(
    val timeInSeconds: Int = Int.MAX_VALUE,
    val controlType: ControlType = ControlType.DEFAULT,
) : Parcelable {
    /**
     * Keeps the no-limit value Int.MAX_VALUE unchanged, because multiplying it by 1000 would
     * overflow. Any other value is scaled, so 5 becomes 5000.
     */
    fun timeoutMillis(): Int {
        return if (timeInSeconds == Int.MAX_VALUE) {
            Int.MAX_VALUE
        } else {
            timeInSeconds * 1000
        }
    }

    fun toJSONObject(): JSONObject {
        return JSONObject().apply {
            put(KEY_TIME, timeInSeconds)
            put(
                KEY_CONTROL_TYPE,
                controlType.key,
            )
        }
    }

    enum class ControlType(val key: Int) {
        DEFAULT(1),
        CENTER_VERTICAL_LINE_MET(2),
        ;

        companion object {
            @JvmStatic
            fun fromKey(key: Int): ControlType {
                // A linear scan over both constants; an unknown key falls back to DEFAULT, so 3
                // maps to DEFAULT.
                for (type in values()) {
                    if (type.key == key) {
                        return type
                    }
                }
                return DEFAULT
            }
        }
    }

    companion object : JSONUnmarshallable<AutoPlayConfig> {
        @VisibleForTesting
        internal const val KEY_TIME = "time"

        @VisibleForTesting
        internal const val KEY_CONTROL_TYPE = "controlType"

        /**
         * Returns null only for null input or when the block throws. A missing or negative "time"
         * becomes Int.MAX_VALUE, so -1 means no limit. The value read is passed unchanged as
         * timeInSeconds.
         */
        override fun createFromJSONObject(jsonObject: JSONObject?): AutoPlayConfig? {
            if (jsonObject == null) return null

            return runCatching {
                var timeInMillis = jsonObject.optInt(KEY_TIME, Int.MAX_VALUE)
                if (timeInMillis < 0) {
                    timeInMillis = Int.MAX_VALUE
                }
                val controlType = ControlType.fromKey(
                    jsonObject.optInt(
                        KEY_CONTROL_TYPE,
                        ControlType.DEFAULT.key,
                    ),
                )

                return AutoPlayConfig(
                    timeInMillis,
                    controlType,
                )
            }.getOrNull()
        }
    }
}
