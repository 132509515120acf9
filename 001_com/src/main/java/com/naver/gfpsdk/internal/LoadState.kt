/*
 * Load states plus a mapping from a reward callback code.
 */
package com.naver.gfpsdk.internal

internal enum class LoadState {
    IDLE,
    WAIT,
    SUCCESS,
    FAIL;

    val index: Int get() = ordinal

    companion object {

        @JvmStatic
        fun fromResponse(value: RewardCallbackResponse?): LoadState {
            // A null response or non-numeric code gives null, which falls to WAIT; for example "0"
            // gives SUCCESS, "150" FAIL and "250" WAIT.
            val statusCode = value?.code?.toIntOrNull()
            return when {
                statusCode == 0 -> SUCCESS
                statusCode in 1..199 -> FAIL
                statusCode in 200..299 -> WAIT
                statusCode in 300..899 -> FAIL
                statusCode == 999 -> WAIT
                else -> WAIT
            }
        }
    }
}
