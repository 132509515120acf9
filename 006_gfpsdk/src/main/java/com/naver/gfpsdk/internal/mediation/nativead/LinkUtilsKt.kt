package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.ads.util.CollectionUtils
import com.naver.gfpsdk.internal.NativeData

/**
 * A link is valid when curl is "#" or when curl or furl is not blank.
 */
internal fun NativeData.Link.isValidLink(): Boolean {
    return curl == "#" || CollectionUtils.toNotBlankStringList(curl, furl).isNotEmpty()
}
