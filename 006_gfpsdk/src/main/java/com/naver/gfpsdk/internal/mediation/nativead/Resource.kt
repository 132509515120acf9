package com.naver.gfpsdk.internal.mediation.nativead

/**
 * A resolved resource of an NDA ad, found by its key.
 */
interface Resource {
    val key: String
}
