/*
 * Stores a flag for whether the ad debugger is allowed, plus the epoch-millisecond time it
 * expires, as a small JSON object in one file. Reads and writes catch every exception and log it
 * instead of throwing, so callers only see a null read or a silently skipped write.
 */
package com.naver.gfpsdk.internal

import androidx.annotation.WorkerThread
import com.naver.ads.NasLogger
import com.naver.ads.persistence.files.FileHelper
import org.json.JSONObject

internal object AdDebuggerCache {
    const val TAG = "AdDebuggerCache"
    const val FILE_NAME = "gfp_ad_debugger_cache"
    const val KEY_ALLOWED = "allowed"
    const val KEY_EXPIRY_TIMESTAMP = "expiryTimestamp"

    @WorkerThread
    fun readCache(): Pair<Boolean, Long>? {
        return runCatching {
            // A missing or unparsable file makes this return null from readCache itself, not just
            // from the lambda.
            val cachedJson = FileHelper.readFileAsJSONObject(FILE_NAME) ?: return null
            // Absent keys fall back to not allowed and an expiry of 0.
            val allowed = cachedJson.optBoolean(KEY_ALLOWED, false)
            val expiryTimestamp = cachedJson.optLong(KEY_EXPIRY_TIMESTAMP, 0)
            allowed to expiryTimestamp
        }
            .onFailure {
                NasLogger.d(TAG, "Failed to load AdDebugger cache: %s", it)
            }
            .getOrNull()
    }

    @WorkerThread
    fun writeCache(allowed: Boolean, expiryTimestamp: Long) {
        runCatching {
            JSONObject().apply {
                put(KEY_ALLOWED, allowed)
                put(KEY_EXPIRY_TIMESTAMP, expiryTimestamp)
            }
                .toString()
                .also { json ->
                    val success = FileHelper.writeFile(FILE_NAME, json)
                    if (!success) {
                        NasLogger.w(TAG, "Failed to write AdDebugger cache file.")
                    }
                }
        }.onFailure {
            NasLogger.d(TAG, "Failed to save AdDebugger cache: %s", it)
        }
    }

    @WorkerThread
    fun saveResponse(response: AdDebuggerResponse) {
        // The TTL is in seconds and is added to the current time in milliseconds. For example, a
        // ttl of 60 at time T stores T + 60000.
        writeCache(response.allowed, System.currentTimeMillis() + response.ttl * 1000L)
    }

    @WorkerThread
    fun clearCache() {
        runCatching {
            // Clearing overwrites the file with empty content rather than deleting it.
            FileHelper.writeFile(FILE_NAME, "")
        }.onFailure {
            NasLogger.d(TAG, "Failed to clear AdDebugger cache: %s", it)
        }
    }
}
