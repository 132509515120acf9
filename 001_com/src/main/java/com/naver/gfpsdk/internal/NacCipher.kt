/*
 * Encrypts and decrypts strings with AES-GCM using a 256-bit Android Keystore key kept under one
 * fixed alias, as the NacCipher2 implementation. encrypt produces "v1:" plus Base64 of the 12-byte
 * IV followed by ciphertext and tag, and decrypt checks that prefix and reverses the same layout.
 * Both get the key from getOrCreateKey, which generates it on first use. When a failure shows the
 * key is invalidated, or decryption hits a tag mismatch, the entry is deleted so the next call
 * creates a new key, and cipher failures are rethrown as NacException.
 */
package com.naver.gfpsdk.internal

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.UnrecoverableKeyException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class NacCipher : NacCipher2 {

    companion object {
        const val ANDROID_KEYSTORE_PROVIDER = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"

        const val KEY_SIZE = 256
        const val IV_LENGTH = 12
        const val GCM_TAG_LENGTH = 128

        const val VERSION_PREFIX = "v1:"
        const val KEY_ALIAS = "gfp_nac_pre_defined_ak"

        fun noOp() {
        }
    }

    override fun encrypt(plaintext: String): String {
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            val iv = cipher.iv
            // The Keystore chooses the IV because randomized encryption is required. decrypt
            // always takes exactly IV_LENGTH leading bytes, so any other length would break the
            // packed layout.
            require(iv.size == IV_LENGTH) {
                "Unexpected IV length from AndroidKeyStore: ${iv.size}"
            }

            val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
            // Layout is IV, then ciphertext with the 16-byte GCM tag appended; a 5-byte UTF-8
            // plaintext packs into 12 + 5 + 16 = 33 bytes before Base64.
            val packed = ByteArray(iv.size + ciphertext.size)
            System.arraycopy(iv, 0, packed, 0, iv.size)
            System.arraycopy(ciphertext, 0, packed, iv.size, ciphertext.size)

            VERSION_PREFIX + Base64.encodeToString(packed, Base64.NO_WRAP)
        } catch (t: Throwable) {
            if (isKeyInvalidated(t)) {
                deleteKey()
            }
            throw NacException("Failed to encrypt NAC value.", t)
        }
    }

    override fun decrypt(blob: String): String {
        // This check runs outside the try, so a missing prefix throws IllegalArgumentException
        // instead of NacException and never deletes the key.
        require(hasVersionPrefix(blob)) { "Blob is missing the expected version prefix." }

        return try {
            val packed = Base64.decode(blob.substring(VERSION_PREFIX.length), Base64.NO_WRAP)
            // At least one byte must follow the IV, so a blob holding only an IV or less is
            // rejected before the key is loaded.
            if (packed.size <= IV_LENGTH) {
                throw NacException("Ciphertext blob is too short.")
            }

            val iv = packed.copyOfRange(0, IV_LENGTH)
            val ciphertext = packed.copyOfRange(IV_LENGTH, packed.size)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                GCMParameterSpec(GCM_TAG_LENGTH, iv)
            )

            val plaintext = cipher.doFinal(ciphertext)
            String(plaintext, Charsets.UTF_8)
        } catch (e: NacException) {
            throw e
        } catch (t: Throwable) {
            // A tag mismatch is handled like an unusable key. After deletion, the next
            // getOrCreateKey call generates a new key, and blobs made with the old key can no
            // longer be decrypted.
            if (isKeyInvalidated(t) || t is AEADBadTagException) {
                deleteKey()
            }
            throw NacException("Failed to decrypt NAC value.", t)
        }
    }

    override fun hasVersionPrefix(value: String): Boolean {
        return value.startsWith(VERSION_PREFIX)
    }

    fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER).apply {
            load(null)
        }

        // load(null) must run before the Keystore can be queried. A missing alias or a non-secret
        // entry gives null here, which leads to key generation.
        val existingKey = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
        if (existingKey != null) {
            return existingKey
        }

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE_PROVIDER
        )
        @Suppress("INACCESSIBLE_TYPE")
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_SIZE)
                .setUserAuthenticationRequired(false)
                .setRandomizedEncryptionRequired(true)
                .build()
        )

        return keyGenerator.generateKey()
    }

    fun deleteKey() {
        // Errors during deletion are swallowed because every caller is already on a failure path
        // and throws its own NacException afterwards.
        runCatching {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER).apply {
                load(null)
            }
            keyStore.deleteEntry(KEY_ALIAS)
        }
    }

    /**
     * Walks the whole cause chain, so an invalidation wrapped inside other exceptions still
     * counts.
     */
    fun isKeyInvalidated(t: Throwable?): Boolean {
        var current = t
        while (current != null) {
            when (current) {
                is KeyPermanentlyInvalidatedException,
                is UnrecoverableKeyException -> return true
            }
            current = current.cause
        }
        return false
    }
}
