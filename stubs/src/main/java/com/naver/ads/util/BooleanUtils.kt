// Stand-in for the base library's BooleanUtils (com.naver.ads.util): written from the callers in this project.
package com.naver.ads.util

object BooleanUtils {

    @JvmStatic
    fun toZeroOrOneInt(value: Boolean): Int = if (value) 1 else 0
}
