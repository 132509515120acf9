package com.naver.gfpsdk

import androidx.annotation.VisibleForTesting
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections

/**
 * Represents response information from the ad network.
 */
class GfpResponseInfo private constructor() {
    /**
     * Returns request id
     */
    @VisibleForTesting
    internal var requestId: String? = null
        private set

    /**
     * Returns time request is sent.
     * @return time in milliseconds or null if not applicable
     */
    @VisibleForTesting
    internal var requestTimeMillis: Long? = null
        private set

    /**
     * Returns time response is received.
     * @return time in milliseconds or null if not applicable
     */
    @VisibleForTesting
    internal var receiveTimeMillis: Long? = null
        private set

    /**
     * Returns time adapter load operation has started.
     * @return time in milliseconds or null if not applicable
     */
    @VisibleForTesting
    internal var adapterLoadStartTimeMillis: Long? = null
        private set

    /**
     * Returns time adapter load operation has ended.
     * @return time in milliseconds or null if not applicable
     */
    @VisibleForTesting
    internal var adapterLoadEndTimeMillis: Long? = null
        private set

    /**
     * Returns adapter name of the loaded ad
     * @return adapter name or null if not applicable
     */
    @VisibleForTesting
    internal var loadedAdapterName: String? = null
        private set

    /**
     * Returns creative id of the loaded ad
     * @return creative id or null if not applicable
     */
    @VisibleForTesting
    internal var loadedCreativeId: String? = null
        private set

    /**
     * Returns the list of [GfpAdapterResponseInfo].
     */
    @VisibleForTesting
    internal var adapterResponses: List<GfpAdapterResponseInfo> = emptyList()
        private set

    /**
     * Returns the errors occurred during ad load.
     */
    @VisibleForTesting
    internal var errors: List<GfpError> = emptyList()
        private set

    fun getRequestId(): String? = requestId

    fun getLoadedCreativeId(): String? = loadedCreativeId

    /**
     * Gets the time spent loading the ad from the ad server.
     *
     * @return time in milliseconds
     */
    val adCallLatency: Long
        get() {
            // Locals let the nullable vars smart-cast. Either time missing gives 0 instead of
            // null; e.g. request 1000 and receive 1250 give 250.
            val requestTimeMillis = this.requestTimeMillis
            val receiveTimeMillis = this.receiveTimeMillis
            return if (requestTimeMillis == null || receiveTimeMillis == null) {
                0
            } else {
                receiveTimeMillis - requestTimeMillis
            }
        }

    /**
     * Gets the time spent loading the ad from the ad server and subsequent adapter(s).
     * 
     * @return time in milliseconds
     */
    val totalLoadLatency: Long
        get() {
            // This spans the ad-server request to the loaded adapter's end, so it includes
            // adCallLatency. E.g. request 1000 and adapter end 1900 give 900. It is 0 when no
            // adapter finished loading.
            val requestTimeMillis = this.requestTimeMillis
            val adapterLoadEndTimeMillis = this.adapterLoadEndTimeMillis
            return if (requestTimeMillis == null || adapterLoadEndTimeMillis == null) {
                0
            } else {
                adapterLoadEndTimeMillis - requestTimeMillis
            }
        }

    /**
     * Gets the time spent loading the ad from the mediated adapter.
     *
     * @return time in milliseconds
     */
    val adapterLoadLatency: Long
        get() {
            // Only the adapter picked in fromCollector counts here. E.g. start 1300 and end 1900
            // give 600. It is 0 if that adapter has no start time or no adapter finished.
            val adapterLoadStartTimeMillis = this.adapterLoadStartTimeMillis
            val adapterLoadEndTimeMillis = this.adapterLoadEndTimeMillis
            return if (adapterLoadStartTimeMillis == null || adapterLoadEndTimeMillis == null) {
                0
            } else {
                adapterLoadEndTimeMillis - adapterLoadStartTimeMillis
            }
        }

    fun getLoadedAdapterName(): String? = loadedAdapterName

    /**
     * The wrapper stops callers from changing the list through this reference.
     */
    fun getAdapterResponses(): List<GfpAdapterResponseInfo> = Collections.unmodifiableList(adapterResponses)

    fun getErrors(): List<GfpError> = Collections.unmodifiableList(errors)

    @Throws(JSONException::class)
    fun toJSON(): JSONObject {
        return JSONObject().apply {
            // org.json drops a key whose value is null, so missing values are written as the
            // string "null" and every key stays in the output.
            put("requestId", requestId ?: "null")
            put("adCallLatency", adCallLatency)
            put("totalLoadLatency", totalLoadLatency)
            put("adapterLoadLatency", adapterLoadLatency)
            put("loadedAdapterName", loadedAdapterName ?: "null")
            put("loadedCreativeId", loadedCreativeId ?: "null")
            put("adapterResponses", JSONArray().also { jsonArray ->
                adapterResponses.forEach { adapterResponseInfo ->
                    jsonArray.put(adapterResponseInfo.toJSON())
                }
            })
            put("errors", JSONArray().also { jsonArray ->
                errors.forEach { error ->
                    jsonArray.put(error.toJSON())
                }
            })
        }
    }

    /**
     * A JSONException from toJSON becomes ERROR_TOSTRING, so toString never throws.
     */
    override fun toString(): String {
        return try {
            toJSON().toString(2)
        } catch (e: JSONException) {
            ERROR_TOSTRING
        }
    }

    data class GfpAdapterResponseInfo(
        internal val adapterName: String?,
        internal val loadStartTimeMillis: Long?,
        internal val loadEndTimeMillis: Long?,
        internal val loadErrorTimeMillis: Long?,
        internal val error: GfpError?,
    ) {
        fun getAdapterName(): String? = adapterName

        /**
         * Gets the time spent loading the ad from the mediated adapter.
         *
         * @return time in milliseconds
         */
        val loadLatency: Long
            get() {
                return if (loadStartTimeMillis == null || loadEndTimeMillis == null) {
                    0
                } else {
                    loadEndTimeMillis - loadStartTimeMillis
                }
            }

        /**
         * Gets the raw duration of how much time was taken from adapter load start time to the fail to load.
         *
         * @return time in milliseconds
         */
        val loadErrorLatency: Long
            get() {
                // This is measured to the failure time, not the load end. E.g. start 500 and error
                // 820 give 320. It is 0 when the adapter did not fail or has no start time.
                return if (loadStartTimeMillis == null || loadErrorTimeMillis == null) {
                    0
                } else {
                    loadErrorTimeMillis - loadStartTimeMillis
                }
            }

        fun getError(): GfpError? = error

        @Throws(JSONException::class)
        fun toJSON(): JSONObject {
            return JSONObject().apply {
                put("adapterName", adapterName ?: "null")
                put("loadLatency", loadLatency)
                put("loadErrorLatency", loadErrorLatency)
                // A nested error is written as its own JSON object, or "null" when there is none.
                put("error", error?.toJSON() ?: "null")
            }
        }

        override fun toString(): String {
            return try {
                toJSON().toString(2)
            } catch (e: JSONException) {
                ERROR_TOSTRING
            }
        }
    }

    companion object {
        const val TAG: String = "GfpResponseInfo"
        const val ERROR_TOSTRING: String = "Error forming toString output."

        @JvmStatic
        internal fun fromCollector(
            collector: ResponseInfoCollector,
            entries: List<ResponseInfoCollector.AdapterEntry>,
            errors: List<GfpError>,
        ): GfpResponseInfo {
            return GfpResponseInfo().apply {
                requestId = collector.requestId
                requestTimeMillis = collector.requestTimeMillis
                receiveTimeMillis = collector.receiveTimeMillis
                // Inside apply, the bare name refers to the parameter, so `this.` is needed to
                // assign the property.
                this.errors = errors
                // This keeps one response per entry, in the collector's order, including failed
                // entries.
                adapterResponses = entries.map { entry ->
                    GfpAdapterResponseInfo(
                        adapterName = entry.adapterName,
                        loadStartTimeMillis = entry.loadStartTimeMillis,
                        loadEndTimeMillis = entry.loadEndTimeMillis,
                        loadErrorTimeMillis = entry.loadErrorTimeMillis,
                        error = entry.error,
                    )
                }
                // The last entry with an end time is treated as the loaded ad. Entries that only
                // failed are skipped. If none finished, the loaded fields stay null and both
                // adapter latencies are 0.
                entries.lastOrNull {
                    it.loadEndTimeMillis != null
                }?.let { entry ->
                    loadedAdapterName = entry.adapterName
                    loadedCreativeId = entry.creativeId
                    adapterLoadStartTimeMillis = entry.loadStartTimeMillis
                    adapterLoadEndTimeMillis = entry.loadEndTimeMillis
                }
            }
        }
    }
}
