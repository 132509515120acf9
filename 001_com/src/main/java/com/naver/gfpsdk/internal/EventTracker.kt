/*
 * Sends tracking pings for ad events as asynchronous HTTP GET requests to tracker URLs, and
 * records each fired ping in the ad debugger store. An event type goes from track to fire, which
 * takes the matching trackers from two containers. The GFP trackers get the caller's query
 * parameters appended; the provider trackers are sent without them. Each tracker goes through
 * sendTracker, which plays it and passes its address to sendUri, where the final URI is built and
 * the request is enqueued. Responses are only logged.
 */
package com.naver.gfpsdk.internal

import androidx.annotation.VisibleForTesting
import com.naver.ads.Nas
import com.naver.ads.NasLogger
import com.naver.ads.network.Caller
import com.naver.ads.network.DefaultResponse
import com.naver.ads.network.Response
import com.naver.ads.network.raw.HttpMethod
import com.naver.ads.network.raw.HttpRequestProperties
import com.naver.ads.network.raw.HttpUrlBuilder
import com.naver.ads.util.Validate
import org.json.JSONObject

/**
 * Both containers are read on every event. adCallId decides whether a debugger entry is written,
 * and adUnitId is only attached to that entry.
 */
class EventTracker internal constructor(
    private val gfpEventTrackerContainer: EventTrackerContainer,
    private val providerEventTrackerContainer: EventTrackerContainer,
    private val adCallId: String? = null,
    private val adUnitId: String? = null,
) {
    /**
     * toList returns a new list, so the caller iterates a snapshot rather than the container's own
     * collection.
     */
    @VisibleForTesting
    fun getGfpTrackers(type: TrackingEvent) = gfpEventTrackerContainer.getTrackers(type).toList()

    @VisibleForTesting
    fun getProviderTrackers(type: TrackingEvent) =
        providerEventTrackerContainer.getTrackers(type).toList()

    fun track(type: TrackingEvent, queries: EventReporterQueries) {
        fire(type, queries.toMap())
    }

    /**
     * Only the GFP trackers receive the queries. Both sends carry the event name, which ends up in
     * the debugger entry.
     */
    private fun fire(type: TrackingEvent, queries: Map<String, Any?>) {
        val eventTrackingTypeName = type.name
        sendTrackers(getGfpTrackers(type), queries, eventTrackingTypeName)
        sendTrackers(getProviderTrackers(type), eventTrackingTypeName = eventTrackingTypeName)
    }

    fun trackAckImpression(queries: EventReporterQueries) {
        track(TrackingEvent.ACK_IMPRESSION, queries)
    }

    fun trackAttached(queries: EventReporterQueries) {
        track(TrackingEvent.ATTACHED, queries)
    }

    fun trackRenderedImpression(queries: EventReporterQueries) {
        track(TrackingEvent.RENDERED_IMPRESSION, queries)
    }

    fun trackViewableImpression(queries: EventReporterQueries) {
        track(TrackingEvent.VIEWABLE_IMPRESSION, queries)
    }

    fun trackLoadError(queries: EventReporterQueries) {
        track(TrackingEvent.LOAD_ERROR, queries)
    }

    /**
     * A null list does nothing; trackers are sent one at a time in list order.
     */
    @JvmOverloads
    fun sendTrackers(
        trackers: List<AdEventTracker>?,
        queries: Map<String, Any?>? = null,
        eventTrackingTypeName: String? = null,
    ) {
        trackers?.forEach {
            sendTracker(it, queries, eventTrackingTypeName)
        }
    }

    @JvmOverloads
    fun sendTracker(
        tracker: AdEventTracker?,
        queries: Map<String, Any?>? = null,
        eventTrackingTypeName: String? = null,
    ) {
        // A null tracker is skipped, as is one that is both completed and ready. Otherwise play()
        // runs first, then the label is used as the address when it is set, and the tracker's type
        // is passed as the path segment.
        tracker?.takeIf { !it.isCompleted() || !it.isReady()}?.run {
            play()
            sendUri(label ?: uri, type, queries, eventTrackingTypeName)
        }
    }

    /**
     * The default empty pathSegment counts as blank, so no segment is added.
     */
    @JvmOverloads
    fun sendUri(
        uri: String,
        pathSegment: String? = "",
        queries: Map<String, Any?>? = null,
        eventTrackingTypeName: String? = null,
    ) {
        if (uri.isBlank()) {
            NasLogger.w(LOG_TAG, "Uri is blank.")
            return
        }

        // The path segment is added only when it is non-blank, and the queries only when the map
        // is non-null and non-empty. Otherwise the URI keeps that part as given.
        val finalUri = HttpUrlBuilder.from(uri).apply {
            if (!pathSegment.isNullOrBlank()) {
                addPathSegments(pathSegment)
            }

            if (queries?.isNotEmpty() == true) {
                addAllQueryParams(queries)
            }
        }.run {
            Validate.checkNotNull(toUri())
        }

        HttpRequestProperties.Builder()
            .uri(finalUri)
            .method(HttpMethod.GET)
            .headers("User-Agent" to Nas.getUserAgent())
            .build()
            .let { httpRequestProperties ->
                CallerFactory.createDefaultCaller(httpRequestProperties)
            }.let { caller ->
                logEventTrackingFired(finalUri.toString(), eventTrackingTypeName)
                // The debugger entry is written before enqueueing, so it records that the ping was
                // fired, not that it succeeded. The outcome reaches only EventLogCallback, which
                // logs it.
                caller.enqueue(EventLogCallback())
            }
    }

    private fun logEventTrackingFired(url: String, eventTrackingTypeName: String?) {
        // Without an ad call id no debugger entry is written, but the request is still sent.
        val eventAdCallId = adCallId ?: return
        AdDebuggerEventStore.logAdCallEvent(
            adCallId = eventAdCallId,
            type = EventType.EVENT_TRACKING_FIRED,
            unitId = adUnitId
        ) {
            // The payload holds url and method, plus eventTrackingType only when a name was
            // passed.
            JSONObject().apply {
                put("url", url)
                put("method", "GET")
                eventTrackingTypeName?.let { put("eventTrackingType", it) }
            }.toString()
        }
    }

    private class EventLogCallback : Caller.Callback<DefaultResponse> {

        override fun onResponse(caller: Caller<DefaultResponse>, response: Response<DefaultResponse>) {
            // The URI is read back from the caller's raw request for the log line and may be null.
            val requestUri = caller.rawRequest.result?.properties?.uri?.toString()
            NasLogger.d(LOG_TAG, "Success, Uri=$requestUri")
        }

        override fun onFailure(caller: Caller<DefaultResponse>, exception: Exception) {
            val requestUri = caller.rawRequest.result?.properties?.uri?.toString()
            val errorMessage = exception.message ?: "Failed to send event log."
            NasLogger.w(LOG_TAG, "Failure, Uri=$requestUri, errorMessage=$errorMessage")
        }
    }

    companion object {
        private val LOG_TAG = EventTracker::class.java.simpleName
    }
}
