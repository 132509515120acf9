// Stand-in for the base library's Deferrer (com.naver.ads.deferred): written from the callers in this project.
package com.naver.ads.deferred

import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

object Deferrer {

    /** Runs the callable on a worker thread. */
    @JvmStatic
    fun <T> callInBackground(callable: Callable<T>): Deferred<T> =
        call(callable, DeferredExecutors.BACKGROUND_EXECUTOR)

    /** Runs the callable on the main thread, posted. */
    @JvmStatic
    fun <T> call(callable: Callable<T>): Deferred<T> = call(callable, DeferredExecutors.UI_THREAD_EXECUTOR)

    @JvmStatic
    fun <T> call(callable: Callable<T>, executor: Executor): Deferred<T> {
        val source = DeferredCompletionSource<T>()
        executor.execute {
            try {
                source.setResult(callable.call())
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.deferred
    }

    @JvmStatic
    fun <T> forResult(result: T): Deferred<T> =
        DeferredCompletionSource<T>().apply { setResult(result) }.deferred

    /**
     * Blocks until the deferred completes and returns its result. A failure is thrown as an
     * ExecutionException with the failure as cause (a cancellation as CancellationException).
     * Waiting on the main thread for an incomplete deferred is refused with IllegalStateException.
     */
    @JvmStatic
    @Throws(ExecutionException::class, InterruptedException::class)
    fun <T> await(deferred: Deferred<T>): T? {
        if (!deferred.isComplete) {
            check(Looper.myLooper() == null || Looper.myLooper() != Looper.getMainLooper()) {
                "Deferrer.await must not be called on the main thread."
            }
            val latch = CountDownLatch(1)
            deferred.addListener({ it.run() }) { latch.countDown() }
            latch.await()
        }
        val exception = deferred.exceptionOrNull()
        if (exception is CancellationException) throw exception
        if (exception != null) throw ExecutionException(exception)
        return deferred.result
    }
}
