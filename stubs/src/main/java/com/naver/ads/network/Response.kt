// Stand-in for the base library's Response (com.naver.ads.network): written from the callers in this project.
package com.naver.ads.network

/** A successful response, its body unmarshalled. */
class Response<T>(val body: T)
