/*
 * Coordinates a shared, retryable initialization for many callers. initialize queues the caller's
 * listener and then either starts runInit, notifies at once, or leaves the listener waiting while
 * a run is in progress. Subclasses do the work in onInitialize and end it with
 * setInitializationSuccess or setInitializationFailure, which record the result and drain every
 * queued listener. State, error and the owning thread are held in atomics so concurrent callers
 * can read them.
 */
package com.naver.gfpsdk.internal

import android.annotation.SuppressLint
import androidx.annotation.VisibleForTesting
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicReference

internal abstract class AsyncInitializer<Request> {
    open val listeners = LinkedBlockingDeque<InitListener>()
    open val initThread = AtomicReference<Thread>(null)
    val initFailureMessage = "Initialization failed on ${javaClass.simpleName}."

    private val _state = AtomicReference(InitState.NOT_INITIALIZED)
    open var state: InitState
        get() = _state.get()
        @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
        set(value) {
            _state.set(value)
        }

    private val _error = AtomicReference<Throwable?>(null)
    open var error: Throwable?
        get() = _error.get()
        @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
        set(value) {
            _error.set(value)
        }

    @SuppressLint("HiddenAbstractMethod")
    internal abstract fun onInitialize(request: Request)

    @SuppressLint("HiddenAbstractMethod")
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    internal abstract fun onReset(request: Request)

    open fun initialize(request: Request, listener: InitListener) {
        listeners.add(listener)

        // INITIALIZING falls into the empty branch, so the listener stays queued until
        // finishInitialization drains it.
        when (state) {
            InitState.NOT_INITIALIZED, InitState.FAIL -> runInit(request)
            InitState.SUCCESS, InitState.FAIL_NO_RETRY -> notifyListeners()
            else -> {}
        }
    }

    open fun notifyListeners() {
        // Draining empties the queue, so each queued listener is called once per drain; a null
        // error means success.
        listeners.drainToList().forEach { it.notifyListener(error) }
    }

    open fun runInit(request: Request) {
        val currentThread = Thread.currentThread()
        try {
            // Only the thread that wins this compare-and-set runs onInitialize. A concurrent
            // caller returns without a second run, and its listener is already queued.
            if (initThread.compareAndSet(null, currentThread)) {
                // State is checked again after claiming the run, because a run that finished after
                // initialize's check must not be started anew.
                when (state) {
                    InitState.NOT_INITIALIZED, InitState.FAIL -> {
                        state = InitState.INITIALIZING
                        onInitialize(request)
                    }
                    else -> {}
                }
            }
        } finally {
            // Clears the owner only if this thread set it, so a losing thread cannot release
            // another thread's claim.
            initThread.compareAndSet(currentThread, null)
        }
    }

    open fun setInitializationSuccess() {
        error = null
        state = InitState.SUCCESS
        finishInitialization()
    }

    open fun setInitializationFailure(
        cause: Throwable = IllegalStateException(initFailureMessage)
    ) {
        error = cause
        state = InitState.FAIL
        finishInitialization()
    }

    open fun getErrorMessage(error: Throwable): String {
        return error.message ?: initFailureMessage
    }

    @VisibleForTesting
    open fun reset() {
        state = InitState.NOT_INITIALIZED
        error = null
        listeners.clear()
        initThread.set(null)
    }

    fun finishInitialization() {
        notifyListeners()
    }
}
