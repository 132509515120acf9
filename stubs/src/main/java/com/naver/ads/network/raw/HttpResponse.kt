// Stand-in for the base library's HttpResponse (com.naver.ads.network.raw): written from the callers in this project.
package com.naver.ads.network.raw

class HttpResponse internal constructor(
    val statusCode: Int,
    private val body: ByteArray,
) {
    fun getBodyAsString(): String = String(body, Charsets.UTF_8)
}
