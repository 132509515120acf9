/*
 * Keeps debugger initialization events in an in-memory list and a parallel JSON array, and
 * rewrites the whole array to a file on every append so that a later session can read it back.
 * appendEvent updates both structures under the object's lock and writes the snapshot after
 * releasing it. loadPreviousEvents parses the file independently of memory. clear resets memory
 * only and leaves the file as it was last written.
 */
package com.naver.gfpsdk.internal

import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import com.naver.ads.NasLogger
import com.naver.ads.persistence.files.FileHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores initialization events in memory and persists them to a file,
 * so that events of a previous session can be loaded later.
 */
internal object AdDebuggerInitEventStore {

    private const val TAG = "GfpAdDebuggerInitEventStore"

    @VisibleForTesting
    internal const val STORE_FILE_NAME = "gfp_debugger_init_events"

    private const val TIME_MILLIS_KEY = "timeMillis"
    private const val TYPE_KEY = "type"
    private const val JSON_KEY = "json"
    private const val IS_ERROR_KEY = "isError"

    private val events = mutableListOf<DebuggerEvent>()
    private var serializedEvents = JSONArray()

    @WorkerThread
    fun appendEvent(event: DebuggerEvent) {
        // The snapshot string is taken under the lock so each write holds a consistent array,
        // while the file write runs outside it; if serialization throws, the event stays in the
        // list but nothing is written.
        val json = synchronized(this) {
            events.add(event)
            try {
                serializedEvents.put(toJson(event))
                serializedEvents.toString()
            } catch (e: Exception) {
                NasLogger.w(TAG, "Failed to serialize init event: ${e.message}")
                null
            }
        }
        if (json != null) {
            try {
                FileHelper.writeFile(STORE_FILE_NAME, json)
            } catch (e: Exception) {
                NasLogger.w(TAG, "Failed to save init events: ${e.message}")
            }
        }
    }

    /**
     * Load and parse previous session's init events from file.
     */
    @WorkerThread
    fun loadPreviousEvents(): List<DebuggerEvent> {
        return try {
            // A missing file or blank content yields an empty list.
            val jsonString = FileHelper.readText(STORE_FILE_NAME) ?: return emptyList()
            if (jsonString.isBlank()) return emptyList()

            val jsonArray = JSONArray(jsonString)
            buildList {
                for (i in 0 until jsonArray.length()) {
                    // Non-object entries and entries that fromJson rejects are skipped one by one;
                    // a file that cannot be parsed as an array falls to the catch and yields an
                    // empty list.
                    val eventJson = jsonArray.optJSONObject(i) ?: continue
                    fromJson(eventJson)?.let { add(it) }
                }
            }
        } catch (e: Exception) {
            NasLogger.w(TAG, "Failed to load previous session events: ${e.message}")
            emptyList()
        }
    }

    fun clear() {
        synchronized(this) {
            events.clear()
            serializedEvents = JSONArray()
        }
    }

    private fun toJson(event: DebuggerEvent): JSONObject = JSONObject().apply {
        put(TIME_MILLIS_KEY, event.timeMillis)
        put(TYPE_KEY, event.type.name)
        put(JSON_KEY, event.json)
        put(IS_ERROR_KEY, event.isError)
    }

    private fun fromJson(json: JSONObject): DebuggerEvent? {
        // A missing time defaults to 0, and a type name that InitializationState.parse rejects
        // with IllegalArgumentException discards the whole event.
        val timeMillis = json.optLong(TIME_MILLIS_KEY, 0L)
        val typeName = json.optString(TYPE_KEY, "") ?: return null
        val type = try {
            InitializationState.parse(typeName)
        } catch (e: IllegalArgumentException) {
            return null
        }
        val eventJson = json.optString(JSON_KEY, "") ?: ""
        val isError = json.optBoolean(IS_ERROR_KEY, false)
        return DebuggerEvent(timeMillis, type, eventJson, isError)
    }
}
