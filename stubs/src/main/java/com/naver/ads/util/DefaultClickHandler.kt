// Stand-in for the base library's DefaultClickHandler (com.naver.ads.util): written from the callers in this project.
package com.naver.ads.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens the first URL that some app takes, through an ACTION_VIEW intent. */
open class DefaultClickHandler : ClickHandler {

    override fun handleClick(context: Context, vararg urls: String): Boolean {
        for (url in urls) {
            if (url.isBlank()) continue
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
                return true
            } catch (e: ActivityNotFoundException) {
                // next URL
            }
        }
        return false
    }
}
