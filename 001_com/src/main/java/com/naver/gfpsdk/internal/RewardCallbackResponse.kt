/*
 * Parses a reward callback body into a code and a message. It returns null when the body is not
 * JSON or either key is missing.
 */
package com.naver.gfpsdk.internal

import org.json.JSONObject

internal data class RewardCallbackResponse(
    val code: String,
    val message: String
) {
    companion object {
        const val KEY_CODE = "code"
        const val KEY_MESSAGE = "message"

        fun parse(body: String): RewardCallbackResponse? =
            runCatching {
                val json = JSONObject(body)
                RewardCallbackResponse(
                    code = json.getString(KEY_CODE),
                    message = json.getString(KEY_MESSAGE)
                )
            }.getOrNull()
    }
}
