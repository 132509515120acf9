package com.naver.gfpsdk.internal

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Text formatting for the debugger screens.
 */
internal object LabelFormatter {

    /**
     * A value followed by where it comes from, e.g. "8 secs (Global)".
     */
    fun formatLabel(value: String, source: String): String = "$value ($source)"

    object Formatter {
        private const val JSON_INDENT = 2

        /**
         * Time of day of an event, e.g. "13:05:09.042".
         */
        fun format(timeMillis: Long): String =
            SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date(timeMillis))

        /**
         * Date and time, e.g. "2024-05-01 13:05:09".
         */
        fun formatTimestamp(timeMillis: Long): String =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(timeMillis))

        /**
         * A byte count in B, KB or MB, e.g. 1536 gives "1.5 KB".
         */
        fun formatSize(bytes: Long): String = when {
            bytes < 1024L -> "$bytes B"
            bytes < 1024L * 1024L -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
            else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
        }

        /**
         * Indented JSON, or null when the text is null or not a JSON object or array.
         */
        fun formatRaw(raw: String?): String? {
            val text = raw?.trim() ?: return null
            return try {
                when {
                    text.startsWith("{") -> JSONObject(text).toString(JSON_INDENT)
                    text.startsWith("[") -> JSONArray(text).toString(JSON_INDENT)
                    else -> null
                }
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Indented and highlighted JSON; text that is not JSON is highlighted as it is.
         */
        fun formatRaw(context: Context, raw: String?): CharSequence? {
            val text = formatRaw(raw) ?: raw ?: return null
            return DebugJsonHighlighter.highlightJson(context, text)
        }
    }
}
