package com.naver.gfpsdk.internal

/**
 * A failure of [NacCipher] to encrypt or decrypt the NAC.
 */
internal class NacException(message: String, cause: Throwable? = null) : Exception(message, cause)
