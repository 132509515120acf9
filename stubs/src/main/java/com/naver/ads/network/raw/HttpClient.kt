// Stand-in for the base library's HttpClient (com.naver.ads.network.raw): written from the callers in this project.
package com.naver.ads.network.raw

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

/** Runs a request through HttpURLConnection, on the calling thread. */
object HttpClient {

    /**
     * @param timeoutMillis the connect and the read timeout
     * @throws IOException on a network failure
     * @throws CancellationException if the request's token is cancelled
     */
    @JvmStatic
    @Throws(IOException::class)
    fun execute(request: HttpRequest, timeoutMillis: Long): HttpResponse {
        val token = request.cancellationToken
        if (token?.isCancellationRequested == true) throw CancellationException("Request cancelled.")
        val properties = request.properties
        val connection = URL(properties.uri.toString()).openConnection() as HttpURLConnection
        token?.register { connection.disconnect() }
        try {
            connection.connectTimeout = timeoutMillis.toInt()
            connection.readTimeout = timeoutMillis.toInt()
            connection.requestMethod = properties.method.name
            properties.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            properties.body?.let { body ->
                if (connection.getRequestProperty("Content-Type") == null) {
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val statusCode = connection.responseCode
            val stream = if (statusCode >= 400) connection.errorStream else connection.inputStream
            val body = stream?.use { it.readBytes() } ?: ByteArray(0)
            return HttpResponse(statusCode, body)
        } catch (e: IOException) {
            if (token?.isCancellationRequested == true) throw CancellationException("Request cancelled.")
            throw e
        } finally {
            connection.disconnect()
        }
    }
}
