/*
 * Declares the settings a media view reads: theme, AdChoices placement, video renderer options,
 * rich media padding in dp, lazy loading options and listener, and behavior flags.
 * findLazyLoadingOptions may return null, unlike lazyLoadingOptions.
 */
package com.naver.gfpsdk.internal

import android.graphics.Rect
import com.naver.gfpsdk.GfpTheme
import com.naver.gfpsdk.MediaViewLazyLoadingListener
import com.naver.gfpsdk.MediaViewLazyLoadingOptions

internal interface MediaViewOptionsProvider {
    val theme: GfpTheme?
    val adChoicesPlacement: Int
    val mediaRenderer: NativeVideoOptions
    val richMediaPaddingInDp: Rect
    fun findLazyLoadingOptions(): MediaViewLazyLoadingOptions?
    val lazyLoadingListener: MediaViewLazyLoadingListener?
    val lazyLoadingOptions: MediaViewLazyLoadingOptions
    fun hasMediaView(): Boolean
    val isMediaBackgroundBlurEnabled: Boolean
    val isMuted: Boolean
    val isAutoPlay: Boolean
    val isClickable: Boolean
    val isExpandable: Boolean
    val isSkippable: Boolean

    companion object {
        /**
         * Has an empty body.
         */
        fun noop() {
        }
    }
}
