/*
 * Three callbacks for lazy media loading: start, success, and failure with a message.
 */
package com.naver.gfpsdk

interface MediaViewLazyLoadingListener {
    fun onStart()
    fun onSuccess()
    fun onFailure(errorMessage: String)
}
