// Stand-in for the base library's RequestException (com.naver.ads.network): written from the callers in this project.
package com.naver.ads.network

/** The server answered with a status code outside 2xx. */
class RequestException(statusCode: Int) : Exception("Request failed with HTTP status $statusCode.")
