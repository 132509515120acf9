/*
 * Holds one video setting: a timeout value measured in milliseconds.
 */
package com.naver.gfpsdk

data class GfpVideoProperties(
    val timeoutMillis: Long
)
