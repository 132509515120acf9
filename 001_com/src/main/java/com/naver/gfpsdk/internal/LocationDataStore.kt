/*
 * Persists GPS points and access points as JSON arrays in two files under a subdirectory of the
 * app cache, and guards each kind with its own lock. Adds append entries at the end and trim to a
 * per-kind cap by dropping entries from the front. Drains return a file's contents and empty it.
 * Saves put the given entries ahead of the existing ones. hasEntryOlderThan checks whether any
 * stored entry is older than a threshold, and memoizes each kind's answer per threshold; drain,
 * save and clear reset that memo. All file access goes through readJsonArray, which treats a
 * missing, blank or unreadable file as empty, and writeJsonArray, which writes a temp file and
 * then moves it over the target.
 */
package com.naver.gfpsdk.internal

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import com.naver.ads.NasLogger
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal class LocationDataStore(
    context: Context
) {
    /**
     * The caps are 500 GPS entries and 5,000 access entries. The timestamp keys are the JSON
     * fields read by getLastGpsTimestamp and containsOlderThan.
     */
    companion object {
        private val LOG_TAG = LocationDataStore::class.java.simpleName

        const val CACHE_DIRECTORY_NAME = "gfp_location"
        const val GPS_POINTS_FILE_NAME = "gfp_gps_points.json"
        const val ACCESS_POINTS_FILE_NAME = "gfp_access_points.json"
        const val GPS_MAX_ITEMS = 500
        const val ACCESS_MAX_ITEMS = 5_000
        const val TIMESTAMP_KEY = "ts"
        const val EVENT_RECEIVE_TS_KEY = "eventReceiveTs"
    }

    /**
     * Lazy, so the directory is created with mkdirs on the first file access rather than in the
     * constructor.
     */
    private val cacheDirectory: File by lazy {
        createCacheDirectory(context)
    }

    /**
     * Separate locks let GPS and access operations run at the same time. Only clearLocationFiles
     * holds both.
     */
    private val gpsLock = Any()
    private val accessLock = Any()

    /**
     * Records the last threshold asked about and its answer. A query with a different threshold
     * recomputes the answer and replaces the entry.
     */
    data class HasOlderCacheEntry(val thresholdMillis: Long, val result: Boolean)

    /**
     * Volatile so that the unlocked test accessors see values written under the locks by other
     * threads.
     */
    @Volatile
    private var gpsCache: HasOlderCacheEntry? = null

    @Volatile
    private var accessCache: HasOlderCacheEntry? = null

    fun getGpsPointsFile(): File = File(cacheDirectory, GPS_POINTS_FILE_NAME)
    fun getAccessPointsFile(): File = File(cacheDirectory, ACCESS_POINTS_FILE_NAME)

    @VisibleForTesting
    fun getGpsCache(): HasOlderCacheEntry? = gpsCache

    @VisibleForTesting
    fun setGpsCache(cache: HasOlderCacheEntry?) {
        gpsCache = cache
    }

    @VisibleForTesting
    fun getAccessCache(): HasOlderCacheEntry? = accessCache

    @VisibleForTesting
    fun setAccessCache(cache: HasOlderCacheEntry?) {
        accessCache = cache
    }

    @WorkerThread
    fun addGpsPoint(gpsPoint: GpsPoint) {
        synchronized(gpsLock) {
            appendToFile(
                file = getGpsPointsFile(),
                items = listOf(gpsPoint.toJson()),
                maxItems = GPS_MAX_ITEMS,
            )
        }
    }

    /**
     * Returns the ts field of the last element in file order. It returns 0 when the file is empty,
     * when that element is not an object, or when the key is missing.
     */
    @WorkerThread
    fun getLastGpsTimestamp(): Long {
        return synchronized(gpsLock) {
            val gpsArray = readJsonArray(getGpsPointsFile())
            if (gpsArray.length() == 0) return@synchronized 0L
            val last = gpsArray.optJSONObject(gpsArray.length() - 1)
            last?.optLong(TIMESTAMP_KEY, 0L) ?: 0L
        }
    }

    @WorkerThread
    fun addAccessPoints(accessPoints: List<AccessPoint>) {
        synchronized(accessLock) {
            val jsonObjects = accessPoints.map(AccessPoint::toJson)
            appendToFile(
                file = getAccessPointsFile(),
                items = jsonObjects,
                maxItems = ACCESS_MAX_ITEMS,
            )
        }
    }

    /**
     * Returns the stored points and leaves an empty array behind. The write is skipped when the
     * file is already empty. A write failure propagates out of this call.
     */
    @WorkerThread
    fun drainGpsPoints(): JSONArray {
        synchronized(gpsLock) {
            val array = readJsonArray(getGpsPointsFile())
            if (array.length() > 0) {
                writeJsonArray(getGpsPointsFile(), JSONArray())
                gpsCache = null
            }
            return array
        }
    }

    @WorkerThread
    fun drainAccessPoints(): JSONArray {
        synchronized(accessLock) {
            val array = readJsonArray(getAccessPointsFile())
            if (array.length() > 0) {
                writeJsonArray(getAccessPointsFile(), JSONArray())
                accessCache = null
            }
            return array
        }
    }

    /**
     * Checks GPS first and returns true without reading the access file when GPS already has an
     * older entry. The two locks are taken one after the other, never nested. For example, with
     * threshold 1000, GPS ts values 1500 and 2000 give false, cached as (1000, false); an access
     * entry with eventReceiveTs 900 then gives true.
     */
    @WorkerThread
    fun hasEntryOlderThan(thresholdMillis: Long): Boolean {
        val hasOlderGps = synchronized(gpsLock) {
            val cached = gpsCache
            if (cached != null && cached.thresholdMillis == thresholdMillis) {
                cached.result
            } else {
                val gpsArray = readJsonArray(getGpsPointsFile())
                val result = containsOlderThan(gpsArray, thresholdMillis)
                gpsCache = HasOlderCacheEntry(thresholdMillis, result)
                result
            }
        }
        if (hasOlderGps) return true
        return synchronized(accessLock) {
            val cached = accessCache
            if (cached != null && cached.thresholdMillis == thresholdMillis) {
                cached.result
            } else {
                val accessArray = readJsonArray(getAccessPointsFile())
                val result = containsOlderThan(accessArray, thresholdMillis)
                accessCache = HasOlderCacheEntry(thresholdMillis, result)
                result
            }
        }
    }

    // Prefers the event receive time and falls back to the entry's own timestamp.
    private fun containsOlderThan(array: JSONArray, thresholdMillis: Long): Boolean {
        // Elements that are not objects are skipped. optLong yields 0 when the chosen key is
        // missing, so such an entry counts as older than any positive threshold.
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val ts = if (obj.has(EVENT_RECEIVE_TS_KEY)) {
                obj.optLong(EVENT_RECEIVE_TS_KEY)
            } else {
                obj.optLong(TIMESTAMP_KEY)
            }
            if (ts < thresholdMillis) return true
        }
        return false
    }

    /**
     * The given points go in front of the existing ones, and the trim keeps the last 500, so any
     * overflow is dropped from the given points first. For example, 480 existing plus 30 given
     * makes 510, and the first 10 given are removed. Empty input returns before the lock is taken.
     * An element that is not an object makes getJSONObject throw before anything is written.
     */
    @WorkerThread
    fun saveGpsPoints(gpsPoints: JSONArray) {
        if (gpsPoints.length() == 0) return
        synchronized(gpsLock) {
            val existing = readJsonArray(getGpsPointsFile())
            val merged = JSONArray()
            for (i in 0 until gpsPoints.length()) merged.put(gpsPoints.getJSONObject(i))
            for (i in 0 until existing.length()) merged.put(existing.getJSONObject(i))
            val trimmed = trimToLimit(merged, GPS_MAX_ITEMS)
            writeJsonArray(getGpsPointsFile(), trimmed)
            gpsCache = null
        }
    }

    /**
     * Works the same as saveGpsPoints, but uses the access lock, the access file and the 5,000
     * cap.
     */
    @WorkerThread
    fun saveAccessPoints(accessPoints: JSONArray) {
        if (accessPoints.length() == 0) return
        synchronized(accessLock) {
            val existing = readJsonArray(getAccessPointsFile())
            val merged = JSONArray()
            for (i in 0 until accessPoints.length()) merged.put(accessPoints.getJSONObject(i))
            for (i in 0 until existing.length()) merged.put(existing.getJSONObject(i))
            val trimmed = trimToLimit(merged, ACCESS_MAX_ITEMS)
            writeJsonArray(getAccessPointsFile(), trimmed)
            accessCache = null
        }
    }

    /**
     * Takes gpsLock before accessLock. Any other code that holds both locks must take them in the
     * same order to avoid deadlock. Failures here are logged and swallowed, unlike the other write
     * paths, where the exception propagates.
     */
    @WorkerThread
    fun clearLocationFiles() {
        synchronized(gpsLock) {
            synchronized(accessLock) {
                try {
                    writeJsonArray(getGpsPointsFile(), JSONArray())
                    writeJsonArray(getAccessPointsFile(), JSONArray())
                    gpsCache = null
                    accessCache = null
                    NasLogger.i(LOG_TAG, "Location data files cleared")
                } catch (e: Exception) {
                    NasLogger.w(LOG_TAG, "Failed to clear location files: ${e.message}", e)
                }
            }
        }
    }

    /**
     * The caller must hold the lock for the file. Existing entries are copied, the new items are
     * appended at the end, and the result is trimmed and rewritten. A null items list just
     * rewrites the trimmed existing entries.
     */
    @WorkerThread
    private fun appendToFile(file: File, items: List<JSONObject>? = null, maxItems: Int) {
        val existingArray = readJsonArray(file)
        val mergedArray = JSONArray()
        for (i in 0 until existingArray.length()) {
            mergedArray.put(existingArray.getJSONObject(i))
        }
        items?.forEach { mergedArray.put(it) }
        val finalArray = trimToLimit(mergedArray, maxItems)
        writeJsonArray(file, finalArray)
    }

    /**
     * Keeps the newest maxItems entries at the end and drops entries from the front. For example,
     * 505 entries with a cap of 500 give a startIndex of 5, keep entries 5 through 504, and log
     * that 5 were removed. Within the limit, the same array instance is returned.
     */
    private fun trimToLimit(array: JSONArray, maxItems: Int): JSONArray {
        if (array.length() <= maxItems) return array
        val startIndex = array.length() - maxItems
        return JSONArray().apply {
            for (i in startIndex until array.length()) {
                put(array.getJSONObject(i))
            }
            NasLogger.d(LOG_TAG, "Data limit applied: removed ${array.length() - maxItems} old items")
        }
    }

    /**
     * A missing file, blank content, or a read or parse error all yield an empty array. A corrupt
     * file is therefore treated as empty, and the next write replaces it.
     */
    @WorkerThread
    private fun readJsonArray(file: File): JSONArray {
        return try {
            if (!file.exists()) {
                JSONArray()
            } else {
                val content = file.readText()
                if (content.isNotBlank()) JSONArray(content) else JSONArray()
            }
        } catch (e: Exception) {
            NasLogger.w(LOG_TAG, "Failed to read JSON array from ${file.name}: ${e.message}")
            JSONArray()
        }
    }

    /**
     * The directory of the location files, under the app's cache directory.
     */
    private fun createCacheDirectory(context: Context): File =
        File(context.cacheDir, CACHE_DIRECTORY_NAME).apply { mkdirs() }

    // Writes to a temporary file first, then moves it over the target.
    @WorkerThread
    private fun writeJsonArray(file: File, jsonArray: JSONArray) {
        // This check happens before the try block, so a missing parent throws without the warning
        // log. The temp file sits in the same directory as the target. If the rename fails, the
        // temp file is copied over the target instead, and the finally block deletes any leftover
        // temp file.
        val parent = file.parentFile ?: throw IllegalStateException("Parent directory is null")
        val tmp = File(parent, "${file.name}.tmp")
        try {
            tmp.writeText(jsonArray.toString())
            if (!tmp.renameTo(file)) {
                tmp.copyTo(file, overwrite = true)
            }
        } catch (e: Exception) {
            NasLogger.w(LOG_TAG, "Failed to write JSON array to ${file.name}: ${e.message}")
            throw e
        } finally {
            if (tmp.exists()) {
                tmp.delete()
            }
        }
    }
}
