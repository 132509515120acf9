package com.naver.gfpsdk

/**
 * Ad choices data that offers a privacy (opt out) URL.
 */
interface PrivacyUrlProvider {
    val privacyUrl: String
}
