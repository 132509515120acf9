/*
 * Names where an item sits relative to the media: below it or on it.
 */
package com.naver.gfpsdk.internal

enum class MediaPlacement {
    BelowMedia,
    OnMedia;
}
