package com.naver.gfpsdk.internal.mediation.nativead

import com.naver.gfpsdk.internal.NativeData

/**
 * A resource that the user sees (text, image or video), with the link it opens when clicked.
 */
interface ContentResource : Resource {
    val link: NativeData.Link?
}
