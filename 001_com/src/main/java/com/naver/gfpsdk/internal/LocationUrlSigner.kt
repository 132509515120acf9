package com.naver.gfpsdk.internal

import android.util.Base64
import androidx.annotation.VisibleForTesting
import com.naver.ads.util.Validate
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signs location URLs using HMAC-SHA1 and Base64 (Android-specific).
 *
 * 1. Get Host server url(no params)
 * 2. Truncate the URL prefix to 255 characters maximum.
 * 3. Append the current timestamp in milliseconds to the end of the string.
 * 4. Generate an HMAC-SHA1 signature using the resulting string as the message and the api key as the key.
 * 5. Base64 encode the generated HMAC-SHA1 signature.
 */
internal object LocationUrlSigner {
    @VisibleForTesting
    internal const val MAX_URL_PREFIX_LENGTH = 255

    private const val HMAC_ALGORITHM = "HmacSHA1"

    /**
     * Source id for internal collection.
     */
    const val INTERNAL_SOURCE_ID = "gfp-sdk.gfp-sdk-location-internal"

    /**
     * Source id for external collection.
     */
    const val EXTERNAL_SOURCE_ID = "gfp-sdk.gfp-sdk-location-external"

    /**
     * Generates a signed string from the given URL and timestamp.
     *
     * @param url The URL to sign, not include params
     * @param currentTimeMillis Current time in milliseconds as string
     * @return Signed string in the format "{version}:{Base64Signature}"
     */
    fun sign(
        url: String,
        currentTimeMillis: String
    ): String {
        // Only the first 255 characters of a longer URL are signed. The timestamp follows with no
        // separator.
        val message = url.take(MAX_URL_PREFIX_LENGTH.coerceAtMost(url.length)) + currentTimeMillis
        val key = Validate.checkNotNull(InternalGfpSdk.getServiceUrl(), "Location API HMAC key is null.")
        // A new Mac on each call, so calls share no MAC state.
        val mac = Mac.getInstance(HMAC_ALGORITHM)
        mac.init(SecretKeySpec(key.toByteArray(), HMAC_ALGORITHM))
        // Kotlin's toByteArray encodes as UTF-8.
        val hmacSha1Signature = mac.doFinal(message.toByteArray())
        // A SHA1 MAC is 20 bytes, which gives 28 Base64 characters; NO_WRAP keeps them on one
        // line.
        val base64Signature = Base64.encodeToString(hmacSha1Signature, Base64.NO_WRAP)
        return "$SIGNATURE_VERSION:$base64Signature"
    }

    fun getExternalSourceId(): String {
        return EXTERNAL_SOURCE_ID
    }

    /**
     * The signature version prefix added to each signed string.
     */
    const val SIGNATURE_VERSION = "v0"
}
