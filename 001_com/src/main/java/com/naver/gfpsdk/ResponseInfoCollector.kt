package com.naver.gfpsdk

/**
 * A mutable class to collect response information during the ad load
 *
 * @property requestTimeMillis The time of the request
 * @property receiveTimeMillis The time of the response
 * @property requestId The ID of the request
 * @property adapterEntries The entries of the adapters
 * @property errors The errors that occurred during the ad load
 */
internal class ResponseInfoCollector {
    /**
     * The scalar fields are volatile so build() sees values written from another thread. The two
     * lists are guarded by locking on each list itself.
     */
    @Volatile
    var requestTimeMillis: Long? = null

    @Volatile
    var receiveTimeMillis: Long? = null

    @Volatile
    var requestId: String? = null

    val adapterEntries = mutableListOf<AdapterEntry>()

    val errors = mutableListOf<GfpError>()

    fun onAdapterRequested(
        adapterName: String,
        creativeId: String,
        timeMillis: Long,
    ) {
        synchronized(adapterEntries) {
            // The timeMillis fills loadStartTimeMillis. End and error times are set later on this
            // same entry.
            adapterEntries.add(AdapterEntry(adapterName, creativeId, timeMillis))
        }
    }

    fun onAdapterLoaded(timeMillis: Long) {
        synchronized(adapterEntries) {
            // This always updates the most recently requested adapter. With no entries yet,
            // nothing is recorded.
            adapterEntries.lastOrNull()?.loadEndTimeMillis = timeMillis
        }
    }

    fun onAdapterError(
        timeMillis: Long,
        error: GfpError,
    ) {
        synchronized(adapterEntries) {
            adapterEntries.lastOrNull()?.let {
                it.loadErrorTimeMillis = timeMillis
                it.error = error
            }
        }
        // The error is added to the list even when no adapter entry exists to attach it to.
        synchronized(errors) {
            errors.add(error)
        }
    }

    fun addError(error: GfpError) {
        synchronized(errors) {
            errors.add(error)
        }
    }

    fun build(): GfpResponseInfo {
        val entries =
            synchronized(adapterEntries) {
                // Entries are copied because their fields stay mutable. Later callbacks then
                // cannot change an already built GfpResponseInfo.
                adapterEntries.map { it.copy() }
            }
        val errorsList =
            synchronized(errors) {
                errors.toList()
            }
        return GfpResponseInfo.fromCollector(this, entries, errorsList)
    }

    data class AdapterEntry(
        val adapterName: String,
        val creativeId: String?,
        var loadStartTimeMillis: Long? = null,
        var loadEndTimeMillis: Long? = null,
        var loadErrorTimeMillis: Long? = null,
        var error: GfpError? = null,
    )
}
