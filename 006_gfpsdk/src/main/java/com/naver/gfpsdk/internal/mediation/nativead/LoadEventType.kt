/*
 * Maps a load event key string to its enum constant.
 */
package com.naver.gfpsdk.internal.mediation.nativead

enum class LoadEventType(val key: String) {
    FINISH_LOAD("finishLoad"),
    FAIL_LOAD("failLoad"),
    NOT_SUPPORTED("notSupported");

    companion object {
        @JvmStatic
        fun findByKey(key: String?): LoadEventType {
            // The match ignores case, and null or unknown keys give NOT_SUPPORTED.
            return values().firstOrNull { it.key.equals(key, true) } ?: NOT_SUPPORTED
        }
    }
}
