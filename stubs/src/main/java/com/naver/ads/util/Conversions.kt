// Stand-in for the base library's top-level conversions (com.naver.ads.util): written from the callers in this project.
package com.naver.ads.util

fun Int.toTrueOrFalseBoolean(): Boolean = NumberUtils.toTrueOrFalseBoolean(this)

fun Boolean.toZeroOrOneInt(): Int = BooleanUtils.toZeroOrOneInt(this)
