// Stand-in for the base library's NasFlag (com.naver.ads.persistence): written from the callers in this project.
package com.naver.ads.persistence

import android.content.Context
import com.naver.ads.Nas

/**
 * A value kept in SharedPreferences under [key]. The first read stores [defaultValue], so later
 * reads (also after a restart) give the same value. Before Nas is initialized it reads
 * [defaultValue]. Supports String, Int, Long, Float and Boolean.
 */
class NasFlag<T : Any> private constructor(
    private val key: String,
    private val defaultValue: T,
) {

    @Suppress("UNCHECKED_CAST")
    val value: T
        get() {
            val preferences = Nas.getApplicationContextOrNull()
                ?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE) ?: return defaultValue
            (preferences.all[key])?.let { stored ->
                if (defaultValue::class.javaObjectType.isInstance(stored)) return stored as T
            }
            preferences.edit().apply {
                when (defaultValue) {
                    is String -> putString(key, defaultValue)
                    is Int -> putInt(key, defaultValue)
                    is Long -> putLong(key, defaultValue)
                    is Float -> putFloat(key, defaultValue)
                    is Boolean -> putBoolean(key, defaultValue)
                    else -> throw IllegalArgumentException("Unsupported flag type: ${defaultValue::class.java}")
                }
            }.apply()
            return defaultValue
        }

    companion object {
        private const val PREFERENCES_NAME = "com.naver.ads.flags"

        /**
         * The two ints are the caller's flag type and version codes; this stand-in keeps one plain
         * value per key and does not use them.
         */
        @JvmStatic
        fun <T : Any> of(key: String, defaultValue: T, @Suppress("UNUSED_PARAMETER") type: Int, @Suppress("UNUSED_PARAMETER") version: Int): NasFlag<T> =
            NasFlag(key, defaultValue)
    }
}
