// Stand-in for the base library's OneTimeAction (com.naver.ads.util): written from the callers in this project.
package com.naver.ads.util

import android.os.Handler

/** One delayed action on the handler; starting again replaces the pending one. */
class OneTimeAction(private val handler: Handler) {

    private var pending: Runnable? = null

    @Synchronized
    fun start(delayMillis: Long, action: Runnable) {
        stop()
        val task = Runnable {
            synchronized(this) { pending = null }
            action.run()
        }
        pending = task
        handler.postDelayed(task, delayMillis)
    }

    @Synchronized
    fun stop() {
        pending?.let { handler.removeCallbacks(it) }
        pending = null
    }
}
