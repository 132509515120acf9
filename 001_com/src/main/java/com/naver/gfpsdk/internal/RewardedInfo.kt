/*
 * Holds the reward settings for a rewarded ad, with an optional server-to-server callback, and
 * converts them to and from JSON under the key constants below. Both types are Parcelable, and
 * each has a companion that parses a JSONObject, turning a null input or any exception into null.
 * RewardedInfo parsing delegates the nested object to S2SCallback's parser, and toJSONObject
 * writes the same keys that parsing reads.
 */
package com.naver.gfpsdk.internal

import android.os.Parcelable
import com.naver.ads.util.json.JSONUnmarshallable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject
import kotlin.jvm.JvmStatic

@Parcelize
data class RewardedInfo(
    val rewardGrantSec: Long,
    val showCloseButton: Int,
    val preventLeave: Int,
    val s2sCallback: S2SCallback?
) : Parcelable {

    fun toJSONObject(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put(KEY_REWARD_GRANT, rewardGrantSec)
        jsonObject.put(KEY_SHOW_CLOSE_BUTTON, showCloseButton)
        jsonObject.put(KEY_PREVENT_LEAVE, preventLeave)
        // With a null callback, org.json's put removes the key, so the output has no s2sCallback
        // entry.
        jsonObject.put(KEY_S2S_CALLBACK, s2sCallback?.toJSONObject())
        return jsonObject
    }

    @Parcelize
    data class S2SCallback(
        val url: String,
        val callTimeoutMillis: Long
    ) : Parcelable {
        fun toJSONObject(): JSONObject {
            val jsonObject = JSONObject()
            jsonObject.put(KEY_URL, url)
            jsonObject.put(KEY_CALL_TIMEOUT_MILLIS, callTimeoutMillis)
            return jsonObject
        }

        companion object : JSONUnmarshallable<S2SCallback> {

            const val KEY_URL = "url"
            const val KEY_CALL_TIMEOUT_MILLIS = "callTimeoutMillis"

            /**
             * Used when callTimeoutMillis is absent, e.g. {"url":"u"} parses to a 1000 ms timeout.
             */
            const val DEFAULT_CALL_TIMEOUT_MILLIS = 1000L

            @JvmStatic
            override fun createFromJSONObject(jsonObject: JSONObject?): S2SCallback? = try {
                if (jsonObject == null) {
                    null
                } else {
                    S2SCallback(
                        url = jsonObject.optString(KEY_URL),
                        callTimeoutMillis = jsonObject.optLong(
                            KEY_CALL_TIMEOUT_MILLIS,
                            DEFAULT_CALL_TIMEOUT_MILLIS
                        )
                    )
                }
            } catch (throwable: Throwable) {
                null
            }
        }
    }

    companion object : JSONUnmarshallable<RewardedInfo> {

        const val KEY_REWARD_GRANT = "rewardGrant"
        const val KEY_SHOW_CLOSE_BUTTON = "showCloseButton"
        const val KEY_PREVENT_LEAVE = "preventLeave"
        const val KEY_S2S_CALLBACK = "s2sCallback"

        @JvmStatic
        override fun createFromJSONObject(jsonObject: JSONObject?): RewardedInfo? = try {
            if (jsonObject == null) {
                null
            } else {
                RewardedInfo(
                    rewardGrantSec = jsonObject.optLong(KEY_REWARD_GRANT),
                    showCloseButton = jsonObject.optInt(KEY_SHOW_CLOSE_BUTTON, 0),
                    preventLeave = jsonObject.optInt(KEY_PREVENT_LEAVE, 0),
                    s2sCallback = S2SCallback.createFromJSONObject(
                        jsonObject.optJSONObject(
                            KEY_S2S_CALLBACK
                        )
                    )
                )
            }
        } catch (throwable: Throwable) {
            null
        }
    }
}
