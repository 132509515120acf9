// Stand-in for the base library's HttpHeaders (com.naver.ads.network.raw): written from the callers in this project.
package com.naver.ads.network.raw

/** Request headers; a later put replaces the value of the same name. */
class HttpHeaders {

    internal val values = LinkedHashMap<String, String>()

    fun put(name: String, value: String): HttpHeaders = apply { values[name] = value }
}
