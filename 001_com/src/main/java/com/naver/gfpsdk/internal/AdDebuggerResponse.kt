/*
 * Parses the ad debugger reply into whether debugging is allowed and its ttl.
 */
package com.naver.gfpsdk.internal

import com.naver.ads.util.json.JSONUnmarshallable
import org.json.JSONObject

internal data class AdDebuggerResponse(
    val allowed: Boolean,
    val ttl: Int,
) {
    companion object : JSONUnmarshallable<AdDebuggerResponse> {
        const val ALLOWED_KEY = "allowed"
        const val TTL_KEY = "ttl"

        /**
         * A null object gives null, missing keys default to false and 0, and any exception becomes
         * null.
         */
        override fun createFromJSONObject(jsonObject: JSONObject?): AdDebuggerResponse? =
            jsonObject?.runCatching {
                AdDebuggerResponse(
                    optBoolean(ALLOWED_KEY, false),
                    optInt(TTL_KEY, 0),
                )
            }?.getOrNull()
    }
}
