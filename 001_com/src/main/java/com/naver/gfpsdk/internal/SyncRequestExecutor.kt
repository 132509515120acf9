/*
 * Sends a reward callback request synchronously on a worker thread and turns the reply into a
 * RewardCallbackResponse. It builds HTTP properties from the factory, executes them with a
 * timeout, then checks and parses the response. A non-200 status raises RequestException, and any
 * parse failure is wrapped in UnmarshallException.
 */
package com.naver.gfpsdk.internal

import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import com.naver.ads.deferred.CancellationToken
import com.naver.ads.network.RequestException
import com.naver.ads.network.UnmarshallException
import com.naver.ads.network.raw.HttpClient
import com.naver.ads.network.raw.HttpRequest
import com.naver.ads.network.raw.HttpRequestProperties
import com.naver.ads.network.raw.HttpResponse
import com.naver.ads.util.Validate
import java.net.HttpURLConnection
import kotlin.jvm.JvmStatic

internal object SyncRequestExecutor {
    @JvmStatic
    @WorkerThread
    @Throws(RequestException::class, UnmarshallException::class)
    fun execute(
        requestFactory: RewardCallbackRequest.Factory,
        timeoutMillis: Long?,
        cancellationToken: CancellationToken?
    ): RewardCallbackResponse? {
        // A null properties result is rejected here with the message below.
        val rawRequestProperties: HttpRequestProperties = Validate.checkNotNull(
            requestFactory.create(cancellationToken).rawRequestProperties.result,
            "HttpRequestProperties is null."
        )
        val rawRequest = HttpRequest(rawRequestProperties, cancellationToken = cancellationToken)
        // A null timeout falls back to 1000 ms; the same token reaches both the factory and the
        // request.
        val rawResponse = HttpClient.execute(rawRequest, timeoutMillis ?: 1000L)
        return parseResponse(rawResponse)
    }

    @VisibleForTesting
    @Throws(RequestException::class, UnmarshallException::class)
    fun parseResponse(
        rawResponse: HttpResponse
    ): RewardCallbackResponse? {
        // Only 200 counts as success; for example, 204 or 302 throw a RequestException carrying
        // that code.
        if (rawResponse.statusCode != HttpURLConnection.HTTP_OK) {
            throw RequestException(rawResponse.statusCode)
        }
        try {
            // Failures from reading or parsing the body are rewrapped, so callers see only the two
            // declared exception types.
            return RewardCallbackResponse.parse(rawResponse.getBodyAsString())
        } catch (throwable: Throwable) {
            throw UnmarshallException(throwable)
        }
    }
}
