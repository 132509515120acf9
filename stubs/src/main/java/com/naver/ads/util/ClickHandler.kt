// Stand-in for the base library's ClickHandler (com.naver.ads.util): written from the callers in this project.
package com.naver.ads.util

import android.content.Context

/** Opens a clicked ad's URLs. */
interface ClickHandler {

    /** Tries the URLs in order; true when one of them was opened. */
    fun handleClick(context: Context, vararg urls: String): Boolean
}
