// Stand-in for the base library's HttpMethod (com.naver.ads.network.raw): written from the callers in this project.
package com.naver.ads.network.raw

enum class HttpMethod {
    GET,
    POST,
}
