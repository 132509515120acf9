// Stand-in for the base library's RepeatableAction (com.naver.ads.util): written from the callers in this project.
package com.naver.ads.util

import android.os.Handler

/** Runs [action] on the handler after [initialDelayMillis], then every [intervalMillis] until stopped (also from within [action]). */
class RepeatableAction(
    private val handler: Handler,
    private val initialDelayMillis: Long,
    private val intervalMillis: Long,
    private val action: Runnable,
) {

    private var running = false

    private val task: Runnable = object : Runnable {
        override fun run() {
            action.run()
            if (running) handler.postDelayed(this, intervalMillis)
        }
    }

    fun start() {
        running = true
        handler.removeCallbacks(task)
        handler.postDelayed(task, initialDelayMillis)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(task)
    }
}
