// Stand-in for the base library's ImageLoader (com.naver.ads): written from the callers in this project.
package com.naver.ads.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.content.res.Resources
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Downloads images on background threads, decodes them with [BitmapFactory] marked with the
 * request's density (pixels kept as sent: a drawable scales them to the screen), applies the
 * request's transformation and calls back on the main thread.
 */
object ImageLoader {
    private const val TIMEOUT_MILLIS = 10_000

    private val executor: ExecutorService = Executors.newFixedThreadPool(4) { runnable ->
        Thread(runnable, "ImageLoader").apply { isDaemon = true }
    }
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Nothing is kept on disk, so [enableDiskCache] changes nothing. */
    @JvmStatic
    fun enqueue(request: ImageRequest, callback: ImageCallback, enableDiskCache: Boolean = false) {
        executor.execute {
            val result = runCatching { load(request) }
            mainHandler.post {
                result.fold(
                    { callback.onResponse(request, it) },
                    { callback.onFailure(request, it as? Exception ?: RuntimeException(it)) },
                )
            }
        }
    }

    /** One callback per request. */
    @JvmStatic
    fun enqueue(requests: List<ImageRequest>, callback: ImageCallback, enableDiskCache: Boolean) {
        requests.forEach { enqueue(it, callback) }
    }

    private fun load(request: ImageRequest): Bitmap {
        val bytes = download(request.uri.toString())
        val options = BitmapFactory.Options()
        if (request.densityFactor > 0) {
            options.inDensity = (request.densityFactor * DisplayMetrics.DENSITY_DEFAULT).toInt()
            options.inTargetDensity = Resources.getSystem().displayMetrics.densityDpi
            options.inScaled = false
        }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: throw IOException("Failed to decode image: ${request.uri}")
        return request.transformation?.transform(bitmap) ?: bitmap
    }

    private fun download(url: String): ByteArray {
        val connection = URL(url).openConnection()
        connection.connectTimeout = TIMEOUT_MILLIS
        connection.readTimeout = TIMEOUT_MILLIS
        try {
            if (connection is HttpURLConnection) {
                val code = connection.responseCode
                if (code !in 200..299) {
                    throw IOException("HTTP $code for $url")
                }
            }
            return connection.getInputStream().use { it.readBytes() }
        } finally {
            (connection as? HttpURLConnection)?.disconnect()
        }
    }
}
