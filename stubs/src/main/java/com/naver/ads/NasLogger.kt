// Stand-in for the base library's NasLogger (com.naver.ads): written from the callers in this project.
package com.naver.ads

import android.util.Log
import java.util.Locale

/** android.util.Log with String.format arguments and a level filter. */
object NasLogger {

    enum class LogLevel(val priority: Int) {
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR),
        NONE(Int.MAX_VALUE),
    }

    @JvmStatic
    @Volatile
    var logLevel: LogLevel = LogLevel.DEBUG

    @JvmStatic
    fun v(tag: String, msg: String?, vararg args: Any?) = log(Log.VERBOSE, tag, msg, args)

    @JvmStatic
    fun d(tag: String, msg: String?, vararg args: Any?) = log(Log.DEBUG, tag, msg, args)

    @JvmStatic
    fun i(tag: String, msg: String?, vararg args: Any?) = log(Log.INFO, tag, msg, args)

    @JvmStatic
    fun w(tag: String, msg: String?, vararg args: Any?) = log(Log.WARN, tag, msg, args)

    @JvmStatic
    fun e(tag: String, msg: String?, vararg args: Any?) = log(Log.ERROR, tag, msg, args)

    private fun log(priority: Int, tag: String, msg: String?, args: Array<out Any?>) {
        if (priority < logLevel.priority) return
        // Only formatted when there are arguments, so a bare '%' (as in encoded URLs) stays as is.
        val text = when {
            msg == null -> "null"
            args.isEmpty() -> msg
            else -> runCatching { String.format(Locale.US, msg, *args) }.getOrDefault(msg)
        }
        Log.println(priority, tag, text)
    }
}
