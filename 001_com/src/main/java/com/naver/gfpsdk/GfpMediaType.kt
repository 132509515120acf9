package com.naver.gfpsdk

/**
 * Kind of media an ad shows in its media view.
 */
enum class GfpMediaType {
    IMAGE,
    VIDEO,
    RICH_MEDIA,
    UNKNOWN
}
