// Stand-in for the base library's ImageCallback (com.naver.ads): written from the callers in this project.
package com.naver.ads.image

import android.graphics.Bitmap

/** Result of one [ImageRequest]; [ImageLoader] calls it on the main thread. */
interface ImageCallback {
    fun onResponse(request: ImageRequest, response: Bitmap)

    fun onFailure(request: ImageRequest, e: Exception)
}
