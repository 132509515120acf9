// Stand-in for the base library's VAST tracking sender (com.naver.ads.video): written from the callers in this project.
package com.naver.ads.video

import com.naver.ads.NasLogger
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.random.Random

/** Fires VAST tracking URLs: a plain HTTP GET each, on a background thread, macros filled in. */
internal object VastTracker {
    private const val TAG = "VastTracker"
    private const val TIMEOUT_MILLIS = 5000

    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, TAG).apply { isDaemon = true }
    }

    fun send(urlTemplates: Collection<String>, errorCode: Int? = null, reason: Int? = null) {
        urlTemplates.filter { it.isNotBlank() }.forEach { template ->
            val url = template
                .replace("[CACHEBUSTING]", Random.nextInt(10_000_000, 99_999_999).toString())
                .replace("[ERRORCODE]", errorCode?.toString() ?: "")
                .replace("[REASON]", reason?.toString() ?: "")
            executor.execute { get(url) }
        }
    }

    private fun get(url: String) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = TIMEOUT_MILLIS
                connection.readTimeout = TIMEOUT_MILLIS
                connection.responseCode
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            NasLogger.w(TAG, "Failed to send tracking %s: %s", url, e.message)
        }
    }
}
