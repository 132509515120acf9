// Stand-in for the base library's StringUtils (com.naver.ads.util): written from the callers in this project.
package com.naver.ads.util

object StringUtils {

    @JvmStatic
    fun isNotBlank(value: String?): Boolean = !value.isNullOrBlank()

    /** "true" (any case) or "1" is true; anything else, null included, is false. */
    @JvmStatic
    fun toTrueOrFalseBoolean(value: String?): Boolean =
        value?.trim().let { it.equals("true", ignoreCase = true) || it == "1" }
}
