/*
 * Converts an APS bid response into a GfpApsAdParam, copying its creative id, the width and height
 * of its first ad, its display and video custom params, and the bid info string.
 */
package com.naver.gfpsdk.ext.aps

import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.SDKUtilities
import com.naver.gfpsdk.GfpApsAdParam

object ApsUtils {

    @JvmStatic
    fun createGfpApsAdParam(dtbAdResponse: DTBAdResponse): GfpApsAdParam {
        val bidInfo = SDKUtilities.getBidInfo(dtbAdResponse)
        // Throws if dtbAds is empty, and the cast fails if the first element is not a DTBAdSize.
        val size = dtbAdResponse.dtbAds.first() as DTBAdSize
        return GfpApsAdParam(
            dtbAdResponse.crid,
            size.width,
            size.height,
            dtbAdResponse.defaultDisplayAdsRequestCustomParams,
            dtbAdResponse.defaultVideoAdsRequestCustomParams,
            bidInfo,
        )
    }
}
