// Stand-in for the base library's UnmarshallException (com.naver.ads.network): written from the callers in this project.
package com.naver.ads.network

/** The response body could not be turned into the response type. */
class UnmarshallException(cause: Throwable) : Exception(cause.message ?: "Failed to unmarshal the response body.", cause)
