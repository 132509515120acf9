// Stand-in for the base library's HttpUrlBuilder (com.naver.ads.network.raw): written from the callers in this project.
package com.naver.ads.network.raw

import android.net.Uri

/** Builds a URL from a base: path segments joined with single slashes, then query parameters. */
class HttpUrlBuilder private constructor(private val base: String) {

    private val pathSegments = mutableListOf<String>()
    private val queryParams = mutableListOf<Pair<String, String>>()

    /** Appends "a/b" style segments; slashes at either end are dropped. */
    fun addPathSegments(pathSegments: String) = apply {
        this.pathSegments += pathSegments.split('/').filter { it.isNotEmpty() }
    }

    /** Adds key=value.toString(); a null value is skipped. */
    fun addQueryParam(key: String, value: Any?) = apply {
        if (value != null) queryParams += key to value.toString()
    }

    fun addAllQueryParams(params: Map<String, Any?>) = apply {
        params.forEach { (key, value) -> addQueryParam(key, value) }
    }

    /** The URI, or null when the base is blank or has no scheme. */
    fun toUri(): Uri? {
        if (base.isBlank()) return null
        val baseUri = Uri.parse(base.trim())
        if (baseUri.scheme.isNullOrEmpty()) return null
        val builder = baseUri.buildUpon()
        if (pathSegments.isNotEmpty()) {
            val basePath = baseUri.encodedPath.orEmpty().trimEnd('/')
            builder.encodedPath(basePath + pathSegments.joinToString("") { "/" + Uri.encode(it) })
        }
        queryParams.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
        return builder.build()
    }

    companion object {
        @JvmStatic
        fun from(base: String): HttpUrlBuilder = HttpUrlBuilder(base)
    }
}
