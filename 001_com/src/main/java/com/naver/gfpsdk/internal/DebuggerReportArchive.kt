/*
 * Packs the ad debugger's stored events into a zip report and reads such a zip back into event
 * lists. On export, createDebuggerReportFile picks a cache path, and writeZip asks
 * ReportFileBuilder for a map of entry names to contents drawn from AdDebuggerEventStore, then
 * writes every non-empty entry. On import, readImportData loads each zip entry into memory by name
 * and parses three known JSON entries, turning bad input into empty lists or dropped items. The
 * field names written by the to*Json builders are the ones the parsers read, so both sides must
 * change together.
 */
package com.naver.gfpsdk.internal

import android.content.Context
import android.net.Uri
import androidx.annotation.WorkerThread
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

internal object DebuggerReportArchive {

    /**
     * Spaces per nesting level in the pretty-printed JSON produced by JSONObject.toString(int).
     */
    private const val INDENT_SIZE = 2

    @WorkerThread
    fun createDebuggerReportFile(
        context: Context,
        eventIds: List<String>?,
    ): File {
        // The millisecond timestamp in the name keeps successive reports from overwriting each
        // other, except two created within the same millisecond.
        val zipFile = File(context.cacheDir, "gfpsdk/GfpAdDebuggerReport-${System.currentTimeMillis()}.zip")
        // The mkdirs result is ignored; if the folder cannot be made, opening the output stream in
        // writeZip throws instead.
        zipFile.parentFile?.mkdirs()
        writeZip(zipFile, eventIds)
        return zipFile
    }

    @WorkerThread
    fun writeZipForEventId(zipFile: File, eventId: String?) {
        // A null eventId becomes a null list, which selects every stored event rather than none.
        writeZip(zipFile, eventId?.let { listOf(it) })
    }

    @WorkerThread
    fun writeZip(zipFile: File, eventIds: List<String>?) {
        // The map already excludes empty contents, so no zero-length entries are written.
        val files = ReportFileBuilder(eventIds).buildFiles()
        zipFile.outputStream().use { fos ->
            ZipOutputStream(fos).use { zos ->
                files.forEach { (name, content) ->
                    zos.putNextEntry(ZipEntry(name))
                    // toByteArray encodes as UTF-8, matching decodeToString in readImportData.
                    zos.write(content.toByteArray())
                    zos.closeEntry()
                }
            }
        }
    }

    @WorkerThread
    fun readImportData(context: Context, uri: Uri): ImportData {
        val entries = mutableMapOf<String, String>()
        // If the resolver returns null, no entries are read and all three lists come back empty.
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            ZipInputStream(inputStream).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    // Each entry is read fully into memory; a repeated entry name replaces the
                    // earlier content.
                    entries[entry.name] = zis.readBytes().decodeToString()
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }
        }

        // A missing entry yields null here, which the parser turns into an empty list.
        val adCallEvents = parseAdCallEvents(entries["AdCallEvents.json"])
        val debuggerEvents = parseDebuggerEvents(entries["DebuggerEvents.json"])
        val viewLayoutEvents = parseViewLayoutEvents(entries["ViewLayoutEvents.json"])

        return ImportData(
            adCallEvents = adCallEvents,
            debuggerEvents = debuggerEvents,
            viewLayoutEvents = viewLayoutEvents,
        )
    }

    private fun parseAdCallEvents(json: String?): List<AdCallEvent> {
        if (json.isNullOrBlank()) return emptyList()
        // The outer try turns a malformed root into an empty list, while the inner try drops only
        // the bad element; for an array [obj, 5, obj], getJSONObject(1) throws and two events
        // remain.
        return try {
            val root = JSONObject(json)
            val array = root.optJSONArray("events") ?: return emptyList()
            (0 until array.length()).mapNotNull { i ->
                try {
                    val obj = array.getJSONObject(i)
                    // An absent unitId reads back as "", which ifEmpty maps to null, so a null
                    // unitId survives a round trip.
                    AdCallEvent(
                        adCallId = obj.optString("adCallId", ""),
                        timeMillis = obj.optLong("timeMillis", 0L),
                        type = parseEnum<EventType>(obj.optString("type"), EventType.ON_LOAD),
                        json = obj.optString("json", ""),
                        unitId = obj.optString("unitId").ifEmpty { null },
                        isError = obj.optBoolean("isError", false),
                        sequence = obj.optInt("sequence", 0),
                    )
                } catch (_: Exception) {
                    null
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun parseDebuggerEvents(json: String?): List<DebuggerEvent> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val root = JSONObject(json)
            val array = root.optJSONArray("events") ?: return emptyList()
            (0 until array.length()).mapNotNull { i ->
                try {
                    val obj = array.getJSONObject(i)
                    DebuggerEvent(
                        timeMillis = obj.optLong("timeMillis", 0L),
                        type = parseEnum<InitializationState>(obj.optString("type"), InitializationState.INITIALIZE_REQUEST),
                        json = obj.optString("json", ""),
                        isError = obj.optBoolean("isError", false),
                    )
                } catch (_: Exception) {
                    null
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun parseViewLayoutEvents(json: String?): List<ViewLayoutEvent> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val root = JSONObject(json)
            val array = root.optJSONArray("events") ?: return emptyList()
            (0 until array.length()).mapNotNull { i ->
                try {
                    val obj = array.getJSONObject(i)
                    // A missing adType is written as JSONObject.NULL, which optString can return
                    // as the text "null", so both "" and "null" map to null here.
                    ViewLayoutEvent(
                        adCallId = obj.optString("adCallId", ""),
                        viewId = obj.optString("viewId", ""),
                        timeMillis = obj.optLong("timeMillis", 0L),
                        type = parseEnum<ViewLayoutEventType>(obj.optString("type"), ViewLayoutEventType.CAPTURED_LAYOUT),
                        json = obj.optString("json", ""),
                        adType = obj.optString("adType").takeIf { it.isNotEmpty() && it != "null" },
                    )
                } catch (_: Exception) {
                    null
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Matches the exact, case-sensitive constant name written by type.name; "ON_LOAD" gives
     * EventType.ON_LOAD, while "on_load", empty or null gives the default.
     */
    private inline fun <reified T : Enum<T>> parseEnum(value: String?, default: T): T {
        if (value.isNullOrEmpty()) return default
        return try {
            enumValueOf<T>(value)
        } catch (_: IllegalArgumentException) {
            default
        }
    }

    /**
     * A null eventIds means every stored event; a list restricts ad call and view layout events to
     * those ids and their prefetch ids.
     */
    class ReportFileBuilder(
        private val eventIds: List<String>?,
    ) {

        fun buildFiles(): Map<String, String> {
            val expandedIds = expandEventIds()

            val adCallEvents = if (expandedIds != null) {
                // flatMap keeps the expanded id order, so events are grouped per id rather than
                // merged by time.
                expandedIds.flatMap { AdDebuggerEventStore.getAdCallEvents(it) }
            } else {
                AdDebuggerEventStore.getAllAdCallEvents()
            }
            // Debugger events are never filtered by id; every report carries all of them.
            val debuggerEvents = AdDebuggerEventStore.getDebuggerEvents()
            val viewLayoutEvents = if (expandedIds != null) {
                expandedIds.flatMap { AdDebuggerEventStore.getViewLayoutEvents(it) }
            } else {
                AdDebuggerEventStore.getAllViewLayoutEvents()
            }

            // Keys are the zip entry names; DebuggerEvents.json and AdCallEvents.json always have
            // at least an empty events wrapper, so the filter only removes the other entries.
            return mapOf(
                toFilePair("wf.json") { extractWaterfallJson(adCallEvents) },
                toFilePair("init.json") { extractInitializeJson(debuggerEvents) },
                toFilePair("DebuggerEvents.json") { toDebuggerEventsJson(debuggerEvents) },
                toFilePair("AdCallEvents.json") { toAdCallEventsJson(adCallEvents) },
                toFilePair("ViewLayoutEvents.json") { toViewLayoutEventsJson(viewLayoutEvents) },
                toFilePair("ProviderReport.json") { extractProviderStatusJson(debuggerEvents) },
            ).filter { it.value.isNotEmpty() }
        }

        // Each requested id is followed by the ids mapped to it in the prefetch trigger map.
        private fun expandEventIds(): List<String>? {
            if (eventIds == null) return null
            val prefetchMap = AdDebuggerEventStore.getPrefetchTriggerMap()
            // With eventIds ["a"] and prefetch map {"p1": "a", "p2": "b"}, the result is ["a",
            // "p1"]; distinct removes an id reached twice.
            return eventIds.flatMap { eventId ->
                val prefetchIds = prefetchMap.filterValues { it == eventId }.keys
                listOf(eventId) + prefetchIds
            }.distinct()
        }

        private fun extractWaterfallJson(events: List<AdCallEvent>): String? {
            return try {
                // Uses the first WATERFALL_RECEIVED event in list order; a parse failure or
                // missing rawJson ends as "", so wf.json is left out.
                events.firstOrNull { it.type == EventType.WATERFALL_RECEIVED }?.let { event ->
                    JSONObject(event.json).optString("rawJson", "")
                }
            } catch (_: Exception) {
                null
            }
        }

        private fun extractInitializeJson(events: List<DebuggerEvent>): String? {
            return try {
                // Only the first INITIALIZE_SUCCESS event's inner json field is taken; on failure
                // init.json is omitted.
                events.firstOrNull { it.type == InitializationState.INITIALIZE_SUCCESS }?.let { event ->
                    JSONObject(event.json).optString("json", "")
                }
            } catch (_: Exception) {
                null
            }
        }

        private fun toDebuggerEventsJson(events: List<DebuggerEvent>): String {
            val array = JSONArray(
                events.map { e ->
                    JSONObject().apply {
                        put("type", e.type.name)
                        put("timeMillis", e.timeMillis)
                        put("json", e.json)
                        put("isError", e.isError)
                    }
                },
            )
            return JSONObject().apply { put("events", array) }
                .toString(INDENT_SIZE)
        }

        private fun toAdCallEventsJson(events: List<AdCallEvent>): String {
            val array = JSONArray(
                events.map { e ->
                    JSONObject().apply {
                        put("adCallId", e.adCallId)
                        put("timeMillis", e.timeMillis)
                        put("type", e.type.name)
                        put("json", e.json)
                        put("unitId", e.unitId)
                        put("isError", e.isError)
                        put("sequence", e.sequence)
                    }
                },
            )
            return JSONObject().apply { put("events", array) }
                .toString(INDENT_SIZE)
        }

        private fun toViewLayoutEventsJson(events: List<ViewLayoutEvent>): String {
            // Unlike the other two event files, an empty list returns "", so ViewLayoutEvents.json
            // is dropped and import reads it back as an empty list.
            if (events.isEmpty()) return ""
            val array = JSONArray(
                events.map { e ->
                    JSONObject().apply {
                        put("adCallId", e.adCallId)
                        put("viewId", e.viewId)
                        put("timeMillis", e.timeMillis)
                        put("type", e.type.name)
                        put("json", e.json)
                        put("adType", e.adType ?: JSONObject.NULL)
                    }
                },
            )
            return JSONObject().apply { put("events", array) }
                .toString(INDENT_SIZE)
        }

        private fun extractProviderStatusJson(events: List<DebuggerEvent>): String {
            return try {
                // The stored json string is used as is, without parsing, so any text in it becomes
                // ProviderReport.json.
                events.firstOrNull { it.type == InitializationState.PROVIDER_STATUS_COLLECTED }
                    ?.json ?: ""
            } catch (_: Exception) {
                ""
            }
        }

        // Falls back to [empty] when the content builder yields null.
        private fun toFilePair(filename: String, empty: String = "", content: () -> String?): Pair<String, String> {
            // Each content builder runs here, eagerly, when buildFiles builds its map.
            return filename to (content() ?: empty)
        }
    }

    /**
     * Each list is empty rather than null when its entry is missing or unreadable.
     */
    data class ImportData(
        val adCallEvents: List<AdCallEvent>,
        val debuggerEvents: List<DebuggerEvent>,
        val viewLayoutEvents: List<ViewLayoutEvent>,
    )
}
