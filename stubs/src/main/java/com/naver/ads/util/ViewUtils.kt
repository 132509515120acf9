// Stand-in for the base library's ViewUtils (com.naver.ads.util): written from the callers in this project.
package com.naver.ads.util

import android.view.View
import android.view.ViewGroup

object ViewUtils {

    @JvmStatic
    fun removeFromParent(view: View?) {
        (view?.parent as? ViewGroup)?.removeView(view)
    }
}
