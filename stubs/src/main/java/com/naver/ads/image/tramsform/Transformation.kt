// Stand-in for the base library's Transformation (com.naver.ads; the package is spelled "tramsform" by its callers): written from the callers in this project.
package com.naver.ads.image.tramsform

import android.graphics.Bitmap

/** Changes a decoded bitmap before it is delivered. */
fun interface Transformation {
    fun transform(source: Bitmap): Bitmap
}
