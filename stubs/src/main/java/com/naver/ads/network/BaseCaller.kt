// Stand-in for the base library's BaseCaller (com.naver.ads.network): written from the callers in this project.
package com.naver.ads.network

import android.os.Handler
import android.os.Looper
import com.naver.ads.deferred.CancellationToken
import com.naver.ads.deferred.Deferred
import com.naver.ads.deferred.DeferredCompletionSource
import com.naver.ads.deferred.DeferredExecutors
import com.naver.ads.deferred.Deferrer
import com.naver.ads.network.raw.HttpClient
import com.naver.ads.network.raw.HttpRequest
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

/**
 * Creates the request, waits for its properties, sends it over HTTP and unmarshals the body. A
 * status outside 2xx fails with [RequestException], a body that unmarshals to null or throws with
 * [UnmarshallException], a cancelled token with CancellationException.
 */
abstract class BaseCaller<T>(
    private val requestFactory: Request.Factory,
    private val cancellationToken: CancellationToken?,
    @Suppress("UNUSED_PARAMETER") tags: Map<out Any?, Any?>,
) : Caller<T> {

    @Volatile
    var state: CallerState = CallerState.IDLE
        private set

    private val rawRequestSource = DeferredCompletionSource<HttpRequest>()

    override val rawRequest: Deferred<HttpRequest>
        get() = rawRequestSource.deferred

    protected abstract fun unmarshalResponseBody(body: String): T?

    override fun execute(): Response<T> {
        state = CallerState.RUNNING
        try {
            return call(null)
        } finally {
            state = CallerState.FINISHED
        }
    }

    override fun enqueue(callback: Caller.Callback<T>) {
        state = CallerState.RUNNING
        DeferredExecutors.BACKGROUND_EXECUTOR.execute {
            val outcome = try {
                Result.success(call(callback))
            } catch (e: Exception) {
                Result.failure(e)
            }
            mainHandler().post {
                state = CallerState.FINISHED
                outcome.fold(
                    { callback.onResponse(this, it) },
                    { callback.onFailure(this, it as Exception) }
                )
            }
        }
    }

    private fun call(callback: Caller.Callback<T>?): Response<T> {
        try {
            checkNotCancelled()
            val request = requestFactory.create(cancellationToken)
            val properties = try {
                Deferrer.await(request.rawRequestProperties)
            } catch (e: ExecutionException) {
                throw (e.cause as? Exception) ?: e
            } ?: throw IllegalStateException("HttpRequestProperties is null.")
            val httpRequest = HttpRequest(properties, cancellationToken)
            rawRequestSource.trySetResult(httpRequest)
            callback?.let { mainHandler().post { it.onPreRequest(httpRequest) } }

            val httpResponse = HttpClient.execute(httpRequest, properties.callTimeoutMillis.toLong())
            checkNotCancelled()
            if (httpResponse.statusCode !in 200..299) throw RequestException(httpResponse.statusCode)
            val body = try {
                unmarshalResponseBody(httpResponse.getBodyAsString())
            } catch (e: Exception) {
                throw UnmarshallException(e)
            } ?: throw UnmarshallException(IllegalStateException("The response body unmarshalled to null."))
            return Response(body)
        } finally {
            // Callers read rawRequest.result in their callbacks; without a request it holds null.
            rawRequestSource.trySetResult(null)
        }
    }

    private fun checkNotCancelled() {
        if (cancellationToken?.isCancellationRequested == true) throw CancellationException("Request cancelled.")
    }

    private fun mainHandler() = Handler(Looper.getMainLooper())
}
