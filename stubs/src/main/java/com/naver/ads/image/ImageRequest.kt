// Stand-in for the base library's ImageRequest (com.naver.ads): written from the callers in this project.
package com.naver.ads.image

import android.net.Uri
import android.os.Bundle
import com.naver.ads.image.tramsform.Transformation

/**
 * One image to load. [densityFactor] is the screen density the image was made for (2.0 = twice
 * the baseline 160 dpi); the bitmap carries it as its density, and drawing scales it to the screen.
 */
class ImageRequest @JvmOverloads constructor(
    val uri: Uri,
    val densityFactor: Double = 1.0,
    val transformation: Transformation? = null,
    val extra: Bundle? = null,
)
