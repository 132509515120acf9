// Stand-in for the base library's UserAgentFactory (com.naver.ads.util): written from the callers in this project.
package com.naver.ads.util

import android.content.Context

/** Makes the User-Agent that requests send (see Nas.getUserAgent). */
fun interface UserAgentFactory {
    fun create(context: Context): String
}
