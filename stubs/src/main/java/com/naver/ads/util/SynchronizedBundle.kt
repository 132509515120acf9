// Stand-in for the base library's SynchronizedBundle (com.naver.ads.util): written from the callers in this project.
package com.naver.ads.util

import android.os.Bundle

/** A Bundle filled from several threads. */
class SynchronizedBundle {

    private val bundle = Bundle()

    @Synchronized
    fun putString(key: String?, value: String?) {
        bundle.putString(key, value)
    }

    /** A copy of what was put so far. */
    @Synchronized
    fun toBundle(): Bundle = Bundle(bundle)
}
