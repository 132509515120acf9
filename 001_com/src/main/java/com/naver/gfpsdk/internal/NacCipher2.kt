package com.naver.gfpsdk.internal

/**
 * How [NacStorage] keeps the NAC on disk: encrypted, with a version prefix that tells an encrypted
 * value from a legacy plain one.
 */
internal interface NacCipher2 {

    fun encrypt(plaintext: String): String

    fun decrypt(blob: String): String

    fun hasVersionPrefix(value: String): Boolean
}
