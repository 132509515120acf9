package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.ads.util.CollectionUtils
import com.naver.gfpsdk.internal.AdDetail

/**
 * A link is valid when url is "#" or when url or bkUrl is not blank.
 */
internal fun AdDetail.Link.isValidLink(): Boolean {
    return url == "#" || CollectionUtils.toNotBlankStringList(url, bkUrl).isNotEmpty()
}
