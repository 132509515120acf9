package com.naver.gfpsdk.internal

import android.os.Bundle

/**
 * Helpers for the resource requests of an NDA ad.
 */
internal object AdRequestInternal {
    /**
     * The extra of a request: its "tag", under which ResourceLoader files the loaded resource.
     */
    fun createExtra(tag: String): Bundle = Bundle().apply { putString("tag", tag) }
}
