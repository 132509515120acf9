// Stand-in for the base library's NumberUtils (com.naver.ads.util): written from the callers in this project.
package com.naver.ads.util

object NumberUtils {

    /** 1 is true, anything else false. */
    @JvmStatic
    fun toTrueOrFalseBoolean(value: Int): Boolean = value == 1
}
