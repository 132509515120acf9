/*
 * Queue-draining and listener-dispatch helpers: a null error calls onSucceeded, any other calls
 * onFailed.
 */
package com.naver.gfpsdk.internal

import java.util.concurrent.BlockingQueue

internal fun <E> BlockingQueue<E>.drainToList(): List<E> =
    mutableListOf<E>().also { drainTo(it) }

internal fun InitListener.notifyListener(error: Throwable?) {
    if (error == null) onSucceeded() else onFailed(error)
}
