/*
 * Persists one string under a single key in private SharedPreferences, keeps an in-memory copy,
 * and encrypts the stored value through a replaceable cipher. Nothing reaches disk until
 * initialize supplies a Context. Before that, saveNac keeps the value in memory only, and loadNac
 * returns either that value or "". loadNac checks memory first, then decrypts stored values that
 * carry the cipher's version prefix. A stored value without the prefix is treated as plaintext,
 * re-encrypted and written back. Every public method runs under the same lock.
 */
package com.naver.gfpsdk.internal

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting
import com.naver.ads.NasLogger

/**
 * SharedPreferences-backed storage for the NAC, cached in memory and kept
 * encrypted on disk.
 */
internal object NacStorage {

    private val logTag = NacStorage::class.java.simpleName

    private const val PREFS_NAME = "com.naver.gfpsdk.nac"
    private const val KEY_NAC = "nac"

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var prefs: SharedPreferences? = null

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    var cipher: NacCipher2 = NacCipher()

    /**
     * Null means nothing is cached; an empty string is never cached.
     */
    @Volatile
    private var cachedNac: String? = null
    private val lock = Any()

    fun initialize(context: Context) {
        synchronized(lock) {
            // The first Context wins, and later calls do nothing.
            if (prefs == null) {
                prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            }
        }
    }

    fun loadNac(): String {
        synchronized(lock) {
            // Check memory cache first
            cachedNac?.let { return it }

            val sp = prefs ?: return ""
            val stored = sp.getString(KEY_NAC, "") ?: ""

            if (stored.isEmpty()) {
                return ""
            }

            if (cipher.hasVersionPrefix(stored)) {
                // If decryption fails, the stored value is removed and "" is returned, so the next
                // load does not attempt it again.
                val decrypted = runCatching { cipher.decrypt(stored) }
                decrypted.exceptionOrNull()?.let {
                    NasLogger.e(logTag, "Failed to decrypt NAC, dropping stored value. %s", it)
                    sp.edit().remove(KEY_NAC).apply()
                }
                // Only a non-empty result is cached. An empty decrypted value is returned but not
                // cached, so the next call decrypts again.
                return decrypted.getOrDefault("").also {
                    if (it.isNotEmpty()) cachedNac = it
                }
            }

            // Stored value is legacy plaintext: encrypt it and persist it back
            runCatching { sp.edit().putString(KEY_NAC, cipher.encrypt(stored)).apply() }
                .onFailure { NasLogger.e(logTag, "Failed to re-encrypt legacy NAC value. %s", it) }

            // The plaintext is cached and returned whether or not the write-back succeeded.
            cachedNac = stored
            return stored
        }
    }

    fun saveNac(nac: String) {
        synchronized(lock) {
            // An empty value clears both the memory copy and the stored entry.
            if (nac.isEmpty()) {
                cachedNac = null
                prefs?.edit()?.remove(KEY_NAC)?.apply()
                return
            }
            // The cache is set before the prefs check, so a value saved before initialize is still
            // readable in this process.
            cachedNac = nac
            val sp = prefs ?: return
            runCatching { cipher.encrypt(nac) }
                .onSuccess { sp.edit().putString(KEY_NAC, it).apply() }
                .onFailure {
                    NasLogger.e(logTag, "Failed to encrypt NAC; value retained in memory only. %s", it)
                    // Removing the earlier stored value keeps the disk from holding a value that
                    // differs from the one now in memory.
                    sp.edit().remove(KEY_NAC).apply()
                }
        }
    }

    @VisibleForTesting
    fun clearNac() {
        synchronized(lock) {
            prefs?.edit()?.remove(KEY_NAC)?.apply()
            cachedNac = null
        }
    }
}
