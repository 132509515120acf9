package com.naver.gfpsdk.internal

/**
 * Told once of the end of an [AsyncInitializer]'s initialization.
 */
internal interface InitListener {

    fun onSucceeded()

    fun onFailed(error: Throwable)
}
