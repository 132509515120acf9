package com.naver.gfpsdk

import android.content.Context
import androidx.annotation.WorkerThread
import com.naver.ads.NasLogger
import com.naver.ads.deferred.Deferred
import com.naver.ads.deferred.Deferrer
import com.naver.ads.util.Validate
import com.naver.gfpsdk.caching.GfpAdCacheError
import com.naver.gfpsdk.caching.GfpAdCacheManager
import com.naver.gfpsdk.caching.GfpAdCacheType
import com.naver.gfpsdk.internal.AdCallResponse
import com.naver.gfpsdk.internal.AdInfo
import com.naver.gfpsdk.internal.PickedAd
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.io.readText
import kotlin.io.writeText

/**
 * Manages disk caching for Native and NativeSimple AdCallResponse objects.
 *
 * This manager provides:
 * - Ad caching as complete AdCallResponse objects
 * - Cache age validation using the server-specified expire time and a 7-day maximum age
 * - Thread-safe file operations with per-adUnit ReentrantReadWriteLock
 * - Disk cache management using cachedTime file naming
 * - Maximum cache file limits for storage management
 *
 * File naming format: ad_{cachedTimeMillis}_{expireTimeMillis}.json
 * Example: "ad_1703001600000_1703005200000.json"
 */
internal object InternalGfpAdCacheManager {
    private val logTag = InternalGfpAdCacheManager::class.java.simpleName

    /**
     * Base directory name for ad caching
     */
    private const val cacheDirName = "gfp_ad_cache"

    /**
     * File name prefix for cached items
     */
    private const val adFilePrefix = "ad"

    /**
     * File suffix for cached items
     */
    private const val jsonFileSuffix = ".json"

    /**
     * Maximum age for cached AdCallResponse in milliseconds (7 days)
     */
    private const val maxCacheAgeMillis = 7 * 24 * 60 * 60 * 1000L

    /**
     * Data class holding parsed information from cache filename
     */
    data class AdCallResponseCache(
        val file: File,
        val cachedTimestamp: Long,
        val expireTimestamp: Long
    ) {
        /**
         * Check if this cache is expired based on server-specified expireTimeMillis
         * and the fixed 7-day maximum age policy
         */
        fun isExpired(): Boolean {
            val currentTimeMillis = System.currentTimeMillis()
            // Cache expires when current time exceeds expire time
            val serverExpired = currentTimeMillis >= expireTimestamp
            // Cache also expires when it exceeds 7 days from cached time
            val maxAgeExpired = currentTimeMillis - cachedTimestamp >= maxCacheAgeMillis

            // An entry expires at whichever limit comes first. Example: cached at 1,000 with
            // expire 3,601,000, it expires once now reaches 3,601,000. With expire Long.MAX_VALUE,
            // it expires only at 604,801,000, which is cached time plus 604,800,000 ms.
            return serverExpired || maxAgeExpired
        }

        companion object {
            /**
             * Parse filename into AdCallResponseCache or null if invalid
             */
            fun parse(file: File): AdCallResponseCache? {
                // Format: ad_{cachedMillis}_{expireMillis}.json
                val parts = file.nameWithoutExtension.split("_")
                // Example: "ad_1703001600000_1703005200000.json" splits into ["ad",
                // "1703001600000", "1703005200000"]. Names with fewer than three parts give null,
                // and parts after the third are ignored.
                if (parts.size < 3) return null

                // A non-numeric timestamp makes parse return null instead of throwing, so callers
                // treat the file as invalid.
                return AdCallResponseCache(
                    file = file,
                    cachedTimestamp = parts[1].toLongOrNull() ?: return null,
                    expireTimestamp = parts[2].toLongOrNull() ?: return null
                )
            }
        }
    }
    /**
     * Maximum number of cached files per adUnit
     */
    private const val maxCachedFileCount = 5

    /**
     * Per-adUnitId read-write locks for thread-safe file operations.
     * Read lock: for cache inspection (isCacheFull, getDebugCacheInfo)
     * Write lock: for cache reading/writing/deleting (getCachedAdCallResponse, cacheAdCallResponse, deleteExpiredCacheFiles)
     */
    private val adUnitLocks = ConcurrentHashMap<String, ReentrantReadWriteLock>()

    // ========== Lock Management ==========

    /**
     * Gets or creates a read-write lock for the specified adUnitId.
     */
    private fun getAdUnitLock(adUnitId: String): ReentrantReadWriteLock {
        // Lock-free fast path on a hit. On a miss, getOrPut inside the synchronized block ensures
        // that threads racing on a new adUnitId all receive the same lock instance.
        return adUnitLocks[adUnitId] ?: synchronized(adUnitLocks) {
            adUnitLocks.getOrPut(adUnitId) { ReentrantReadWriteLock() }
        }
    }

    // ========== Cache Count Check ==========

    /**
     * Checks if the cache directory has reached the maximum number of files.
     * Acquires a read lock on the adUnit while counting.
     *
     * @param context Application context
     * @param adUnitId The ad unit ID to check
     * @return true if cache is full, false otherwise
     */
    @WorkerThread
    private fun isCacheFull(context: Context, adUnitId: String): Boolean {
        val readLock = getAdUnitLock(adUnitId).readLock()
        readLock.lock()
        try {
            val adUnitCacheDir = getAdUnitCacheDir(context, adUnitId)
            if (!adUnitCacheDir.exists()) return false

            // Count only valid (non-expired) cache files
            val validCacheCount = try {
                adUnitCacheDir.listFiles { file ->
                    isCacheFile(file)
                }?.count { file ->
                    val cache = AdCallResponseCache.parse(file)
                    // Only parseable, non-expired files count toward the limit, so expired
                    // leftovers never block a new write.
                    cache != null && !cache.isExpired()
                } ?: 0
            } catch (e: Exception) {
                NasLogger.w(logTag, "Failed to check cache files count: ${e.message}")
                // On a listing error the cache is treated as not full, so the write is still
                // attempted.
                return false
            }

            // The cache is full at 5 or more valid files.
            return validCacheCount >= maxCachedFileCount
        } finally {
            readLock.unlock()
        }
    }

    // ========== AdCallResponse Verification ==========

    /**
     * Checks if an AdCallResponse is cacheable by verifying:
     * - The ads list has exactly 2 items
     * - The first PickedAd has sourceType "S2S" and bidType is not "EMPTY"
     */
    internal fun AdCallResponse.isCacheable(): Boolean {
        val ads = ads
        // Any ad count other than exactly two is never cached. sourceType is compared
        // case-insensitively, while bidType must match "EMPTY" exactly to be rejected.
        if (ads.size != 2) return false
        val firstPickedAd = ads.first()
        return firstPickedAd.sourceType.equals("S2S", ignoreCase = true)
                && firstPickedAd.bidType != "EMPTY"
    }

    // ========== Public API ==========

    /**
     * Loads cached AdCallResponse for the specified ad unit if available and valid.
     * When autoPrefetchNext is true, also triggers a prefetch to cache the next ad.
     * This method ensures proper encapsulation and thread safety.
     * 
     * @param context Application context
     * @param type Ad cache type (NATIVE or NATIVE_SIMPLE)
     * @param loadCallback Callback notified of the cache load success or failure
     * @param autoPrefetchNext When true, automatically triggers next prefetch
     * @param prefetchCallback Optional callback for prefetch completion/failure notifications
     * @param adParam Ad parameters. Used for:
     *                - Cache retrieval: ID (adUnitId will be extracted from this)
     *                - Next prefetch params: The complete adParam object will be reused for automatic next prefetch
     */
    @JvmStatic
    fun load(
        context: Context,
        type: GfpAdCacheType,
        loadCallback: GfpAdCacheManager.LoadCallback,
        autoPrefetchNext: Boolean,
        prefetchCallback: GfpAdCacheManager.PrefetchCallback?,
        adParam: AdParam
    ) {
        val adUnitId = Validate.checkStringNotBlank(
            adParam.adUnitId,
            "adParam.adUnitId must not be blank"
        )

        // 1. Read from cache if available
        Deferrer.callInBackground {
            // This runs in the background because it reads files and may block on the per-adUnit
            // lock. The result reaches loadCallback, not the caller.
            getCachedAdCallResponse(context, adUnitId, loadCallback)
        }

        // 2. Always trigger next prefetch if enabled (regardless of cache success/failure)
        if (autoPrefetchNext) {
            // The cache read and the prefetch are scheduled independently, with no ordering
            // between them. The prefetch runs even when the cache read fails, using a parameter
            // object built from adParam.
            val nextAdParam = adParam.buildUpon().build()
            Deferrer.callInBackground {
                prefetch(context, type, prefetchCallback, nextAdParam)
            }
        }
    }
    
    
    /**
     * Prefetches ads without immediately displaying them - caches for later use.
     * This method encapsulates the entire prefetch workflow including:
     * - Ad unit validation
     * - UnifiedAd creation and destruction
     * - Ad loading setup (based on cache type)
     * - Error handling and callback notification
     * 
     * @param context Application context
     * @param type Ad cache type (NATIVE or NATIVE_SIMPLE)
     * @param callback Callback notified when ads are successfully cached
     * @param adParam Ad parameters
     * @return AdCall ID, if any
     */
    @JvmStatic
    fun prefetch(
        context: Context,
        type: GfpAdCacheType,
        callback: GfpAdCacheManager.PrefetchCallback?,
        adParam: AdParam,
    ): String? {
        val adUnitId = Validate.checkStringNotBlank(
            adParam.adUnitId,
            "adParam.adUnitId must not be blank"
        )
        
        // Create a separate UnifiedAdApi for caching
        val cachingAdLoader: UnifiedAdApi = UnifiedAdApi(context, adParam)
        
        // Set up error handling with proper cleanup
        cachingAdLoader.setAdEventListener(object : AdEventListener() {
            // The loader is destroyed on both error and success, so each prefetch uses a fresh
            // UnifiedAdApi.
            override fun onError(
                ad: GfpAd?,
                error: GfpError?,
                extraInfo: GfpResponseInfo?
            ) {
                // Clean up
                cachingAdLoader.destroy()
                
                // Notify failure callback
                callback?.onFailure(
                    GfpAdCacheError.Invalid(
                        message = error?.toString()
                    )
                )
            }
        })
        
        // Set up success flow based on ad type
        val onAdLoaded: () -> Unit = {
            NasLogger.d(
                logTag,
                "Ad loading for disk caching succeed: $adUnitId"
            )
            
            // Clean up
            cachingAdLoader.destroy()
            
            // Notify success
            callback?.let { cb ->
                notifyPrefetchSuccess(cb)
            }
        }
        
        // Configure ad loading based on cache type
        when (type) {
            is GfpAdCacheType.NativeAd -> {
                cachingAdLoader.setNativeAd(
                    GfpNativeAdOptions.Builder().build(),
                    {
                        onAdLoaded()
                    }
                )
            }
            
            is GfpAdCacheType.NativeSimpleAd -> {
                cachingAdLoader.setNativeSimpleAd(
                    GfpNativeSimpleAdOptions.Builder()
                        .setNativeTemplateOptions(type.nativeTemplateOptions)
                        .build(),
                    {
                        onAdLoaded()
                    }
                )
            }
        }
        
        // Load the ad
        cachingAdLoader.prefetch(adParam, callback)
        
        return cachingAdLoader.getAdCallId()
    }

    /**
     * Loads and returns cached AdCallResponse for the specified ad unit if available and valid.
     * This method ensures proper encapsulation and thread safety.
     *
     * @param context Application context
     * @param adUnitId The ad unit ID to load cache for
     * @param callback Callback notified of success or failure
     */
    @WorkerThread
    private fun getCachedAdCallResponse(
        context: Context,
        adUnitId: String,
        callback: GfpAdCacheManager.LoadCallback
    ) {
        // Start time used only for the logged load duration.
        val startTime = System.currentTimeMillis()

        // Acquire write lock for thread-safe file operations
        val adUnitLock = getAdUnitLock(adUnitId)
        val writeLock = adUnitLock.writeLock()
        // Held for the whole read and removal of the served file. The cleanup scheduled below
        // takes the write lock on another thread and waits until this lock is released in finally.
        writeLock.lock()

        try {
            // Get the AdUnit-specific cache directory
            val adUnitCacheDir = getAdUnitCacheDir(context, adUnitId)

            // Check if directory exists
            if (!adUnitCacheDir.exists()) {
                notifyLoadFailure(callback) {
                    GfpAdCacheError.NotFound("No cache directory for adUnitId: $adUnitId")
                }
                return
            }

            // Find all cache files matching the pattern for this adUnit
            val matchingFiles = adUnitCacheDir.listFiles { file -> isCacheFile(file) }?.toList() ?: emptyList()

            // Parse and filter valid (non-expired) cache files
            val validCaches = matchingFiles.mapNotNull { AdCallResponseCache.parse(it) }
                .filter { !it.isExpired() }
                .sortedBy { it.cachedTimestamp }

            // If no valid cache found, notify failure
            if (validCaches.isEmpty()) {
                notifyLoadFailure(callback) {
                    GfpAdCacheError.NotFound("No valid cache")
                }
            } else {
                // Always use the FIFO ad (earliest cached time)
                val validFile = validCaches.first()

                // Read and parse the AdCallResponse JSON
                val jsonString = validFile.file.readText()
                // Delete file after reading, while the write lock is still held. Deletion happens
                // before parsing and the null check, so a file that yields no AdCallResponse is
                // removed as well. Each cached file is served at most once by this path.
                deleteCacheFileWithLock(adUnitId, validFile)
                // Malformed JSON throws here after the file was deleted, so FileIO is reported
                // and the next load moves on to the following file.
                val jsonObject = JSONObject(jsonString)
                val adCallResponse = AdCallResponse.createFromJSONObject(jsonObject)

                // Notify success
                val duration = System.currentTimeMillis() - startTime
                if (adCallResponse != null) {
                    notifyLoadSuccess(callback) {
                        adCallResponse
                    }
                    NasLogger.d(
                        logTag,
                        "Loaded cached AdCallResponse successfully: $adUnitId (took ${duration}ms)"
                    )
                } else {
                    notifyLoadFailure(callback) {
                        GfpAdCacheError.Invalid("Failed to parse cached AdCallResponse: $adUnitId")
                    }
                }
            }

            // Clean up expired files in background if needed
            if (matchingFiles.size != validCaches.size) {
                // The sizes differ when any matching file was unparseable or expired.
                // deleteExpiredCacheFiles removes both kinds.
                Deferrer.callInBackground {
                    deleteExpiredCacheFilesWithLock(adUnitId, adUnitCacheDir)
                }
            }
        } catch (e: Exception) {
            notifyLoadFailure(callback) {
                GfpAdCacheError.FileIO("Failed to read cache: ${e.message}", e)
            }
        } finally {
            writeLock.unlock()
        }
    }

    /**
     * Caches AdCallResponse to disk as JSON file where eligible.
     * Only caches when isCacheable() returns true.
     *
     * Writes AdCallResponse as JSON with naming convention:
     * ad_1703001600000_1703005200000.json (ad_cachedMillis_expireMillis where both are Unix timestamps)
     *
     * Thread safety: Uses write lock for the corresponding adUnitId.
     *
     * @param context Application context
     * @param adCallResponse The AdCallResponse to cache
     * @param callback Optional callback for success/failure notification
     * @param onCacheFileCreated Optional callback invoked with the cache file name after successful cache
     */
    @JvmStatic
    fun cacheAdCallResponse(
        context: Context,
        adCallResponse: AdCallResponse,
        callback: GfpAdCacheManager.PrefetchCallback?,
        onCacheFileCreated: ((String) -> Unit)? = null
    ) {
        val adUnitId = adCallResponse.adUnit

        // A non-cacheable response is rejected before any background work or file I/O is
        // scheduled.
        if (!adCallResponse.isCacheable()) {
            callback?.let { cb ->
                notifyPrefetchFailure(cb) {
                    GfpAdCacheError.Invalid("Not cacheable ad response for adUnitId: $adUnitId")
                }
            }
            return
        }

        // Perform file I/O on background thread
        Deferrer.callInBackground {
            writeAdCallResponseToDisk(context, adUnitId, callback, adCallResponse, onCacheFileCreated)
        }
    }
    
    /**
     * Deletes all cache files for the specified adUnitId.
     * Acquires a write lock for the specified adUnitId.
     *
     * @param context Application context
     * @param adUnitId The specific ad unit ID to cleanup
     */
    @JvmStatic
    fun clearDiskCache(
        context: Context,
        adUnitId: String
    ) {
        Deferrer.callInBackground {
            clearDiskCacheLocked(adUnitId, context)
        }
    }

    /**
     * Deletes all cache files from all adUnits.
     * This is a public API that deletes the entire cache directory.
     *
     * @param context Application context
     */
    @JvmStatic
    fun clearAllDiskCache(context: Context) {
        Deferrer.callInBackground {
            clearAllCacheFiles(context)
        }
    }
    
    // ========== Internal Helpers ==========

    /**
     * Deletes expired cache files for the specified adUnitId with write lock protection.
     * Acquires a write lock before deletion and releases it after.
     *
     * @param adUnitId The ad unit ID for lock acquisition
     * @param adUnitCacheDir The cache directory for this adUnit
     */
    @WorkerThread
    private fun deleteExpiredCacheFilesWithLock(adUnitId: String, adUnitCacheDir: File) {
        val adUnitLock = getAdUnitLock(adUnitId)

        // Save read lock hold count
        val readLock = adUnitLock.readLock()
        // ReentrantReadWriteLock cannot upgrade a read lock to a write lock. A thread that still
        // holds read holds would block forever in writeLock.lock(), so every read hold of this
        // thread is counted and released first. If the thread already holds the write lock, taking
        // it again is reentrant and nothing needs releasing, so the count is 0.
        val readHoldCount = if (adUnitLock.writeHoldCount == 0) adUnitLock.readHoldCount else 0

        repeat(readHoldCount) { readLock.unlock() }

        // Acquire write lock
        val writeLock = adUnitLock.writeLock()
        writeLock.lock()

        try {
            deleteExpiredCacheFiles(adUnitCacheDir)
        } finally {
            // Restore read lock
            repeat(readHoldCount) { readLock.lock() }
            // The read holds were retaken in the finally block while the write lock was still
            // held, which the lock permits as a downgrade. Only then is the write lock released,
            // so the caller leaves holding the same read holds it came in with. Between releasing
            // the read holds and gaining the write lock, other threads can change the directory.
            writeLock.unlock()
        }
    }

    /**
     * Deletes a specific cache file.
     *
     * @param context Application context
     * @param adUnitId The ad unit ID
     * @param fileName The cache file name to delete
     * @return Deferred<Boolean> indicating if file was deleted
     */
    internal fun deleteCacheFile(context: Context, adUnitId: String, fileName: String): Deferred<Boolean> {
        return Deferrer.callInBackground {
            deleteCacheFileByName(adUnitId, context, fileName)
        }
    }
    
    // ========== Private Helper Methods ==========

    /**
     * Deletes a cache file with write lock protection.
     * Acquires a write lock before deletion and releases it after.
     *
     * @param adUnitId The ad unit ID for lock acquisition
     * @param cache The cache file to delete
     * @return true if file was deleted successfully
     */
    @WorkerThread
    private fun deleteCacheFileWithLock(adUnitId: String, cache: AdCallResponseCache): Boolean {
        val adUnitLock = getAdUnitLock(adUnitId)

        // Save read lock hold count
        val readLock = adUnitLock.readLock()
        // Same release-before-write rule as deleteExpiredCacheFilesWithLock: waiting for the write
        // lock while holding a read hold would never return.
        val readHoldCount = if (adUnitLock.writeHoldCount == 0) adUnitLock.readHoldCount else 0

        repeat(readHoldCount) { readLock.unlock() }

        // Acquire write lock
        val writeLock = adUnitLock.writeLock()
        writeLock.lock()

        try {
            return cache.file.delete()
        } finally {
            // Restore read lock
            repeat(readHoldCount) { readLock.lock() }
            writeLock.unlock()
        }
    }

    /**
     * Writes AdCallResponse to disk cache.
     * Checks cache limits before caching using read lock, then upgrades to write lock for file operations.
     *
     * @param context Application context
     * @param adUnitId The ad unit ID
     * @param callback Optional callback for success/failure notification
     * @param adCallResponse The AdCallResponse to cache
     * @param onCacheFileCreated Optional callback invoked with the cache file name
     */
    @WorkerThread
    private fun writeAdCallResponseToDisk(
        context: Context,
        adUnitId: String,
        callback: GfpAdCacheManager.PrefetchCallback?,
        adCallResponse: AdCallResponse,
        onCacheFileCreated: ((String) -> Unit)?
    ) {
        // Check if already at cache limit using read lock
        if (isCacheFull(context, adUnitId)) {
            callback?.let { cb ->
                notifyPrefetchFailure(cb) {
                    GfpAdCacheError.LimitExceeded("Cache is full for adUnitId: $adUnitId")
                }
            }
            return
        }

        // Acquire write lock for file operations
        val adUnitLock = getAdUnitLock(adUnitId)

        // Save read lock hold count
        val readLock = adUnitLock.readLock()
        // Same release-before-write rule. isCacheFull has already released its read lock, so this
        // only matters when the caller holds read holds of its own.
        val readHoldCount = if (adUnitLock.writeHoldCount == 0) adUnitLock.readHoldCount else 0

        repeat(readHoldCount) { readLock.unlock() }

        // Acquire write lock
        val writeLock = adUnitLock.writeLock()
        writeLock.lock()

        try {
            // Get or create directory for this adUnit
            val adUnitCacheDir = getAdUnitCacheDir(context, adUnitId)
            if (!adUnitCacheDir.exists()) {
                // mkdirs also creates the gfp_ad_cache base directory if it is missing. On failure
                // nothing is written.
                if (!adUnitCacheDir.mkdirs()) {
                    Deferrer.call {
                        callback?.onFailure(
                            GfpAdCacheError.FileIO("Failed to create cache directory: $adUnitId")
                        )
                    }
                    return
                }
            }

            // Create cache with filename format: ad_cachedMillis_expireMillis.json
            val currentTime = System.currentTimeMillis()
            // Get expireTimeMillis from the first PickedAd's adInfo
            val firstPickedAd = adCallResponse.ads.firstOrNull()
            // A missing first ad, adInfo or expireTimeMillis gives 0, which is treated as no
            // server expiry.
            val expireTimeMillis = firstPickedAd?.adInfo?.expireTimeMillis ?: 0L
            // expireTimeMillis is a duration added to the write time. Example: currentTime
            // 1,000,000 and expireTimeMillis 3,600,000 give expireTimestamp 4,600,000. A value of
            // 0 or below gives Long.MAX_VALUE, so only the 7-day rule applies. A duration large
            // enough that the sum passes Long.MAX_VALUE wraps to a negative timestamp, and the
            // entry reads as expired at once.
            val expireTimestamp = if (expireTimeMillis > 0) {
                // expireTimeMillis is already a duration, so add to current time
                currentTime + expireTimeMillis
            } else {
                // If no server expiry time, use max value
                Long.MAX_VALUE
            }
            // The times in the file name drive ordering and expiry, not the JSON. Both are plain
            // numbers, so the name always splits into exactly three parts on "_".
            val fileName = "${adFilePrefix}_${currentTime}_$expireTimestamp$jsonFileSuffix"
            val file = File(adUnitCacheDir, fileName)

            // Update cachedTimeMillis and write AdCallResponse as JSON
            val adCallResponseWithCacheTime = adCallResponse.copy(cachedTimeMillis = System.currentTimeMillis())
            // The cachedTimeMillis stored in the JSON comes from a second clock read, so it can
            // differ slightly from the time in the file name.
            val jsonString = adCallResponseWithCacheTime.toJson().toString()
            // writeText replaces any existing file with the same name.
            file.writeText(jsonString)

            // Call onCacheFileCreated callback
            onCacheFileCreated?.invoke(fileName)

            // Notify success
            callback?.let { cb ->
                notifyPrefetchSuccess(cb)
            }
            NasLogger.d(
                logTag,
                "Cached ad response to disk successfully: $adUnitId"
            )
        } catch (e: Throwable) {
            callback?.let { cb ->
                notifyPrefetchFailure(cb) {
                    GfpAdCacheError.FileIO("Failed to cache ad response for adUnitId: $adUnitId", e)
                }
            }
        } finally {
            // Restore read lock
            repeat(readHoldCount) { readLock.lock() }
            writeLock.unlock()
        }
    }

    private fun notifyPrefetchSuccess(callback: GfpAdCacheManager.PrefetchCallback) =
        Deferrer.call { callback.onSuccess() }

    /**
     * The error-building block runs inside Deferrer.call, not at the call site.
     */
    private fun notifyPrefetchFailure(callback: GfpAdCacheManager.PrefetchCallback, block: () -> GfpAdCacheError) =
        Deferrer.call { callback.onFailure(block()) }

    private fun notifyLoadSuccess(callback: GfpAdCacheManager.LoadCallback, block: () -> AdCallResponse) =
        Deferrer.call { callback.onSuccess(block()) }

    private fun notifyLoadFailure(callback: GfpAdCacheManager.LoadCallback, block: () -> GfpAdCacheError) =
        Deferrer.call { callback.onFailure(block()) }

    /**
     * Deletes a cache file by name with write lock protection.
     *
     * @param adUnitId The ad unit ID for cache location
     * @param context Application context
     * @param fileName The cache file name to delete
     * @return true if file was deleted successfully, false otherwise
     */
    @WorkerThread
    private fun deleteCacheFileByName(
        adUnitId: String,
        context: Context,
        fileName: String,
    ): Boolean {
        val adUnitLock = getAdUnitLock(adUnitId)

        // Save read lock hold count
        val readLock = adUnitLock.readLock()
        // Same release-before-write rule as the other write paths.
        val readHoldCount = if (adUnitLock.writeHoldCount == 0) adUnitLock.readHoldCount else 0

        repeat(readHoldCount) { readLock.unlock() }

        // Acquire write lock
        val writeLock = adUnitLock.writeLock()
        writeLock.lock()

        try {
            val adUnitCacheDir = getAdUnitCacheDir(context, adUnitId)
            val file = File(adUnitCacheDir, fileName)

            // A missing file returns false rather than throwing.
            return if (file.exists()) {
                val deleted = file.delete()
                NasLogger.d(
                    logTag,
                    "Delete cache file %s: %s",
                    fileName,
                    deleted,
                )
                deleted
            } else {
                false
            }
        } finally {
            // Restore read lock
            repeat(readHoldCount) { readLock.lock() }
            writeLock.unlock()
        }
    }

    /**
     * Clears disk cache for a specific ad unit with write lock protection.
     * Acquires a write lock before clearing and releases it after.
     *
     * @param adUnitId The ad unit ID whose cache should be cleared
     * @param context Application context
     */
    @WorkerThread
    private fun clearDiskCacheLocked(adUnitId: String, context: Context) {
        val adUnitLock = getAdUnitLock(adUnitId)

        // Save read lock hold count
        val readLock = adUnitLock.readLock()
        // Same release-before-write rule as the other write paths.
        val readHoldCount = if (adUnitLock.writeHoldCount == 0) adUnitLock.readHoldCount else 0

        repeat(readHoldCount) { readLock.unlock() }

        // Acquire write lock for deletion
        val writeLock = adUnitLock.writeLock()
        writeLock.lock()

        try {
            val adUnitCacheDir = getAdUnitCacheDir(context, adUnitId)
            if (adUnitCacheDir.exists()) {
                // Only the directory's direct entries are removed. File.delete on the directory
                // succeeds only if it is then empty.
                adUnitCacheDir.listFiles()?.forEach { it.delete() }
                adUnitCacheDir.delete()
            }
        } finally {
            // Restore read lock
            repeat(readHoldCount) { readLock.lock() }
            writeLock.unlock()
        }
    }

    /**
     * Clears all cache files from all adUnits.
     * Iterates through all adUnit directories and deletes files with write lock protection.
     *
     * @param context Application context
     */
    @WorkerThread
    private fun clearAllCacheFiles(context: Context) {
        try {
            val baseCacheDir = File(context.cacheDir, cacheDirName)

            if (!baseCacheDir.exists()) return

            // Get all adUnit directories
            val allAdUnitDirs = baseCacheDir.listFiles()?.toList() ?: emptyList()

            // Clear all adUnit caches
            allAdUnitDirs.forEach { adUnitDir ->
                val adUnitId = adUnitDir.name
                // The directory name is the adUnitId, matching getAdUnitCacheDir, so this takes
                // the same lock the other operations use.
                val adUnitLock = getAdUnitLock(adUnitId)

                // Save read lock hold count
                val readLock = adUnitLock.readLock()
                // Same release-before-write rule, applied per directory so only one adUnit is
                // locked at a time.
                val readHoldCount = if (adUnitLock.writeHoldCount == 0) adUnitLock.readHoldCount else 0

                repeat(readHoldCount) { readLock.unlock() }

                // Acquire write lock
                val writeLock = adUnitLock.writeLock()
                writeLock.lock()

                try {
                    if (adUnitDir.exists()) {
                        adUnitDir.listFiles()?.forEach { it.delete() }
                        adUnitDir.delete()
                    }
                } finally {
                    // Restore read lock
                    repeat(readHoldCount) { readLock.lock() }
                    writeLock.unlock()
                }
            }

            // Delete the base cache directory
            baseCacheDir.delete()

            // Clear all locks
            synchronized(adUnitLocks) {
                // After this, the next getAdUnitLock call for any adUnitId creates a fresh lock
                // instance.
                adUnitLocks.clear()
            }

            NasLogger.d(
                logTag,
                "All disk cache cleared successfully"
            )
        } catch (e: Exception) {
            NasLogger.w(
                logTag,
                "Failed to clear all disk cache: ${e.message}"
            )
        }
    }

    /**
     * Gets the cache directory for a specific AdUnit
     */
    private fun getAdUnitCacheDir(context: Context, adUnitId: String): File {
        val baseCacheDir = File(context.cacheDir, cacheDirName)
        return File(baseCacheDir, adUnitId)
    }

    /**
     * The prefix check has no underscore, so any ".json" name starting with "ad" passes. parse
     * then rejects names that lack two numeric parts.
     */
    private fun isCacheFile(file: File) =
        file.name.startsWith(adFilePrefix) && file.name.endsWith(jsonFileSuffix)

    /**
     * Deletes expired or unparseable cache files.
     * Assumes write lock is already held by caller.
     */
    @WorkerThread
    private fun deleteExpiredCacheFiles(adUnitCacheDir: File) {
        try {
            adUnitCacheDir.listFiles { file -> isCacheFile(file) }
                ?.filter { file ->
                    val cache = AdCallResponseCache.parse(file)
                    // Names that pass isCacheFile but cannot be parsed are deleted too, since they
                    // can never be served.
                    cache?.isExpired() ?: true // Delete unparseable files
                }
                ?.forEach { file ->
                    file.delete()
                    NasLogger.d(
                        logTag,
                        "Deleted expired cache file: ${file.name}"
                    )
                }
        } catch (e: Exception) {
            NasLogger.w(
                logTag,
                "Failed to cleanup cache files: ${e.message}"
            )
        }
    }

    // ========== Debug Cache Info ==========

    /**
     * Debug-only snapshot of a cache entry.
     */
    data class DebugCacheEntry(
        val adUnitId: String,
        val cachedTimestamp: Long,
        val expireTimestamp: Long,
        val isExpired: Boolean,
        /** Remaining TTL in ms (0 if already expired). */
        val remainingTtlMillis: Long,
        val rawJson: String,
        val adProviderName: String?,
        val renderType: String?,
        val connectionType: String?,
        val fileName: String
    )

    /**
     * Returns debug cache info for the given [adUnitId].
     * Files whose names cannot be parsed are skipped.
     * Caller should run this on a background thread.
     */
    @WorkerThread
    internal fun getDebugCacheInfo(context: Context, adUnitId: String): List<DebugCacheEntry> {
        val adUnitLock = getAdUnitLock(adUnitId)
        adUnitLock.readLock().lock()
        return try {
            val dir = getAdUnitCacheDir(context, adUnitId)
            if (!dir.exists()) return emptyList()

            // Entries are listed newest first, unlike the load path, which serves the oldest.
            dir.listFiles { file -> isCacheFile(file) }
                ?.mapNotNull { file ->
                    val cache = AdCallResponseCache.parse(file) ?: return@mapNotNull null
                    // An I/O failure here ends the whole call with an empty list through the outer
                    // catch, not just this entry.
                    val rawJson = file.readText()
                    // Invalid JSON still produces an entry, with the provider, render and
                    // connection fields set to null.
                    val root = try {
                        JSONObject(rawJson)
                    } catch (e: Exception) {
                        null
                    }
                    val pickedAd = root?.optJSONArray("ads")?.optJSONObject(0)
                    val now = System.currentTimeMillis()
                    // Remaining time is the earlier of the two limits. Example: cached at 0,
                    // expire at 3,600,000, now 1,000,000. The server limit leaves 2,600,000 and
                    // the age limit leaves 603,800,000, so the result is 2,600,000.
                    val remaining = if (cache.isExpired()) 0L
                    else minOf(
                        cache.expireTimestamp - now,
                        maxCacheAgeMillis - (now - cache.cachedTimestamp)
                    ).coerceAtLeast(0L)
                    // optString returns "" for a missing key, and takeIf turns that into null.
                    DebugCacheEntry(
                        adUnitId = adUnitId,
                        cachedTimestamp = cache.cachedTimestamp,
                        expireTimestamp = cache.expireTimestamp,
                        isExpired = cache.isExpired(),
                        remainingTtlMillis = remaining,
                        rawJson = rawJson,
                        adProviderName = pickedAd?.optString("adProviderName")?.takeIf { it.isNotEmpty() },
                        renderType = pickedAd?.optString("renderType")?.takeIf { it.isNotEmpty() },
                        connectionType = pickedAd?.optString("connectionType")?.takeIf { it.isNotEmpty() },
                        fileName = file.name
                    )
                }
                ?.sortedByDescending { it.cachedTimestamp }
                ?: emptyList()
        } catch (e: Exception) {
            NasLogger.w(logTag, "Failed to read debug cache info: ${e.message}")
            emptyList()
        } finally {
            adUnitLock.readLock().unlock()
        }
    }

    /**
     * Iterates all adUnit cache directories and collects debug info for each.
     * Heavy I/O — call from a background thread.
     */
    @WorkerThread
    internal fun getAllDebugCacheInfo(context: Context): Map<String, List<DebugCacheEntry>> {
        val baseCacheDir = File(context.cacheDir, cacheDirName)
        if (!baseCacheDir.exists()) return emptyMap()
        // Entries that are not directories are skipped, and associate keeps the sorted name order.
        // Units with no parseable cache files are dropped. Each unit takes its own read lock
        // inside getDebugCacheInfo.
        return baseCacheDir.listFiles()
            ?.filter { it.isDirectory }
            ?.sortedBy { it.name }
            ?.associate { 
                val adUnitId = it.name
                adUnitId to getDebugCacheInfo(context, adUnitId)
            }
            ?.filter { it.value.isNotEmpty() }
            ?: emptyMap()
    }
}
