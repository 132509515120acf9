/*
 * Runs one ad-call mediation for an ad unit. It either sends a waterfall request through
 * adCallCaller or takes a response it is handed, queues the listed ads, then polls them one at a
 * time and builds a matching adapter through reflection for the listener. startRequest or
 * startRequestWithResponse must run first, because they set the listener, product type, adapter
 * classes and render types that pickAd and createAdapter read later. A one-shot timeout on a
 * main-looper Handler runs alongside the request. Each outcome reaches MediationListener
 * callbacks, and breadcrumbs and ad-debugger events record every step. In disk cache mode, picking
 * waits until the response has been cached.
 */
package com.naver.gfpsdk.internal

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.annotation.VisibleForTesting

import com.naver.ads.NasLogger
import com.naver.ads.deferred.CancellationTokenSource
import com.naver.ads.deferred.DeferredCompletionSource
import com.naver.ads.deferred.Deferrer
import com.naver.ads.network.BaseCaller
import com.naver.ads.network.Caller
import com.naver.ads.network.CallerState
import com.naver.ads.network.RequestException
import com.naver.ads.network.Response
import com.naver.ads.network.UnmarshallException
import com.naver.ads.network.raw.HttpRequest
import com.naver.ads.util.OneTimeAction
import com.naver.ads.util.Validate
import com.naver.gfpsdk.AdParam
import com.naver.gfpsdk.EventTrackingStatType
import com.naver.gfpsdk.GfpError
import com.naver.gfpsdk.GfpErrorType
import com.naver.gfpsdk.InternalGfpAdCacheManager
import com.naver.gfpsdk.caching.GfpAdCacheError
import com.naver.gfpsdk.caching.GfpAdCacheManager
import com.naver.gfpsdk.internal.AdDebuggerEventStore.logAdCallEvent
import com.naver.gfpsdk.mediation.GfpAdAdapter
import com.naver.gfpsdk.mediation.Provider
import com.naver.gfpsdk.mediation.ProviderConfiguration
import com.naver.gfpsdk.mediation.SignalData

import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the state of a single ad call identified by adCallId, which keys every ad-debugger event.
 * diskCacheMode also marks the network call as a caching call and makes handleAdCallResponse cache
 * the response before any ad is picked.
 */
@Suppress("SameParameterValue")
internal class MediationProcessor<T : GfpAdAdapter> constructor(
    private val context: Context,
    private val adParam: AdParam,
    private val adCallId: String,
    private val diskCacheMode: Boolean
) {
    /**
     * FIFO of the ads from the latest valid response. handleAdCallResponse replaces its contents,
     * pickAd removes one head element per call, and cancelRequest empties it.
     */
    @VisibleForTesting
    internal val pendingAds: Queue<PickedAd> = LinkedList()

    /* States */

    @VisibleForTesting
    internal var productType: AdType? = null
    /**
     * Non-empty after a successful start, because filterAdapterClasses rejects an empty set.
     * createAdapter scans it in iteration order and uses the first class that matches.
     */
    @VisibleForTesting
    internal var adapterClasses = setOf<Class<out T>>()
    /**
     * Render types of providers that are configured but not active. createAdapter refuses these
     * with BlacklistedAdProviderException before it looks for an adapter.
     */
    @VisibleForTesting
    internal var renderTypes = emptySet<AdNetwork>()

    /**
     * Nullable so that cancelRequest can detach it. After that, every callback reached through a
     * safe call does nothing.
     */
    @VisibleForTesting
    internal var mediationListener: MediationListener<T>? = null
    private var adFormatNames = listOf<String>()
    /**
     * Armed by both start methods and cleared by cancelRequest or stopRequestTimeout. When it
     * fires, it runs reachedToRequestTimeout.
     */
    @VisibleForTesting
    internal val requestTimeoutAction = OneTimeAction(Handler(Looper.getMainLooper()))
    /**
     * Null until a start method sets it. It is the base for adCallResponseTime and for the elapsed
     * time reported on timeout.
     */
    private var requestStartTime: Long? = null
    /**
     * Copied from a valid response. A non-null value lets load-error and ack tracking report how
     * long ago the response was cached.
     */
    private var cachedTimeMillis: Long? = null

    /**
     * Response-level event tracking. createEventReporter takes the per-ad GFP trackers from it.
     */
    @VisibleForTesting
    internal var waterfall: EventTracking? = null
    /**
     * Reporter for the ad most recently polled by pickAd. While it is null, no ad has been polled
     * yet, and reportMediationError uses that to tag a timeout as BEFORE_WATERFALL.
     */
    @VisibleForTesting
    internal var eventReporter: EventTracker? = null

    /**
     * Milliseconds from request start to a valid response, and 0 until then. logMediationEvent
     * leaves it out of breadcrumbs while it is 0.
     */
    private var adCallResponseTime = 0L
    /**
     * The same Bundle instance goes to every adapter constructor, so values written on response
     * are visible to the adapter. cancelRequest empties it.
     */
    @VisibleForTesting
    internal val eventBundle = Bundle()

    /* AD Data Caller/Cancel */

    private val cancellationTokenSource = CancellationTokenSource()
    /**
     * One token is shared by responseCompletion and adCallCaller, so cancelling
     * cancellationTokenSource cancels both the signal wait and the network call.
     */
    private val cancellationToken = cancellationTokenSource.token
    /**
     * Completed in the background with the collected signal Bundle. The caller receives its
     * deferred, so the request can use signals that arrive after construction.
     */
    private val responseCompletion = DeferredCompletionSource<Bundle>(cancellationToken)
    /**
     * Created eagerly in the constructor, so the caller exists before any start method.
     * cancelRequest later reads its state to decide whether a cancel is needed.
     */
    @VisibleForTesting
    internal val adCallCaller: AdResponseCaller =
        CallerFactory.createAdResponseCaller(
            adParam,
            responseCompletion.deferred,
            cancellationToken,
            isCallForCaching = diskCacheMode
        )

    /**
     * Takes the set difference of all provider configurations minus the active ones, then maps
     * each to its provider type's C2S render type and drops nulls. For example, if A and B are
     * configured and only A is active, the result holds B's C2S render type, or nothing if B has
     * none.
     */
    private fun collectRenderTypes(): Set<AdNetwork> {
        return (AdProviderManager.providerConfigurations - AdProviderManager.activeProviderConfigurations)
            .map(ProviderConfiguration::providerType)
            .mapNotNull { it.c2sRenderType }
            .toSet()
    }

    /**
     * Records the ON_LOAD event. The JSON payload is built inside the supplier passed to
     * logAdCallEvent from the captured productType label, ad formats and timeout settings.
     */
    private fun logOnLoad(productType: AdType, adFormats: List<String>, requestTimeoutMillis: Long, isCustomTimeout: Boolean) {
        val adParam = adParam
        val mediatorTypes = listOf(productType.label)
        logAdCallEvent(adCallId, EventType.ON_LOAD, this.adParam.adUnitId) {
            JSONObject().apply {
                put("adParam", JSONObject(adParam.toMap()))
                put("mediatorTypes", JSONArray(mediatorTypes))
                put("adFormats", JSONArray(adFormats))
                put("requestTimeoutMillis", requestTimeoutMillis)
                put("isCustomTimeout", isCustomTimeout)
            }.toString()
        }
    }

    /**
     * Writes a breadcrumb and a MEDIATION_ERROR debugger event. The error JSON is computed up
     * front. A timeout error also gets a phase: BEFORE_WATERFALL if pickAd has not yet created a
     * reporter, AFTER_WATERFALL otherwise. Any other error type has no phase.
     */
    private fun reportMediationError(gfpError: GfpError) {
        logMediationEvent(MediationEventType.OCCURRED_MEDIATION_ERROR, gfpError)
        val gfpErrorJson = gfpError.toJSON()
        val timeoutPhase = if (gfpError.errorType == GfpErrorType.LOAD_REQUEST_TIMEOUT_ERROR) {
            if (eventReporter == null) BEFORE_WATERFALL_PHASE else AFTER_WATERFALL_PHASE
        } else {
            null
        }
        logAdCallEvent(adCallId, EventType.MEDIATION_ERROR, adParam.adUnitId, isError = true) {
            JSONObject().apply {
                put("error", gfpErrorJson)
                timeoutPhase?.let {
                    put("timeoutPhase", it)
                }
            }.toString()
        }
    }

    /**
     * Debugger and breadcrumb record for an ad whose render type is EMPTY. It is logged as
     * REACHED_EMPTY, not as an error.
     */
    private fun reportEmptyRenderType(gfpError: GfpError) {
        logMediationEvent(MediationEventType.REACHED_TO_EMPTY_RENDER_TYPE, gfpError)
        val gfpErrorJson = gfpError.toJSON()
        logAdCallEvent(adCallId, EventType.REACHED_EMPTY, adParam.adUnitId) {
            JSONObject().apply {
                put("error", gfpErrorJson)
            }.toString()
        }
    }

    /**
     * Copies the query map and turns the adapter classes into class names before building the
     * supplier, so the payload does not depend on later changes to the caller's map.
     */
    private fun logAdCallRequest(queries: Map<String, String>, adapterClasses: Set<Class<out T>>) {
        logMediationEvent(MediationEventType.REQUESTED_AD_CALL)
        val queriesSnapshot = queries.toMap()
        val adapterClassesSnapshot = adapterClasses.map { it.name }
        logAdCallEvent(adCallId, EventType.REQUEST, adParam.adUnitId) {
            JSONObject().apply {
                put("queries", JSONObject(queriesSnapshot))
                put("adapterClasses", JSONArray(adapterClassesSnapshot))
            }.toString()
        }
    }

    private fun logReceivedResponse() {
        logMediationEvent(MediationEventType.RECEIVED_AD_CALL_RESPONSE)
    }

    private fun logAdapterPickAttempt() {
        logMediationEvent(MediationEventType.TRIED_TO_PICK_ADAPTER)
    }

    /**
     * Network path. It stores request state, arms the timeout, collects signals in the background,
     * then enqueues the ad call. The response goes to handleAdCallResponse, and a failure ends the
     * mediation.
     */
    fun startRequest(
        productType: AdType,
        adFormatNames: List<String>,
        adapterClasses: Set<Class<out T>>,
        requestTimeoutMillis: Long,
        isCustomTimeout: Boolean,
        mediationListener: MediationListener<T>
    ) {
        // Only filterAdapterClasses can throw here. The listener is assigned first, so
        // failMediation still reaches it. Returning early means no timeout is armed and no network
        // call is made.
        try {
            this.mediationListener = mediationListener
            this.productType = productType
            this.adFormatNames = adFormatNames
            this.adapterClasses = filterAdapterClasses(adapterClasses)
            this.renderTypes = collectRenderTypes()
            this.requestStartTime = System.currentTimeMillis()
        } catch (e: GfpException) {
            NasLogger.w(LOG_TAG, e.message)
            failMediation(e.error)
            return
        }

        // Armed before signal collection and enqueueing, so the time limit covers both.
        requestTimeoutAction.start(requestTimeoutMillis) { reachedToRequestTimeout() }

        // Signal collection runs off the calling thread. trySetResult leaves an already completed
        // or cancelled completion unchanged, instead of throwing.
        Deferrer.callInBackground {
            responseCompletion.trySetResult(AdProviderManager.collectSignals(SignalData(context, adParam.adUnitId, productType), adapterClasses))
        }

        InternalGfpSdk.logBreadcrumb(
            type = "mediationProcessor.request",
            data = mapOf(
                "productType" to productType.label,
                "adapterClasses" to adapterClasses.joinToString(",") { it.name },
                "adUnitId" to adParam.adUnitId,
                "requestTimeoutMillis" to requestTimeoutMillis
            )
        )
        logOnLoad(productType, adFormatNames, requestTimeoutMillis, isCustomTimeout)
        adCallCaller.enqueue(object: Caller.Callback<AdCallResponse> {
            override fun onPreRequest(rawRequest: HttpRequest) {
                val adUrl = rawRequest.properties.uri.toString()
                logAdCallEvent(adCallId, EventType.WATERFALL_REQUEST, adParam.adUnitId) {
                    JSONObject().apply {
                        put("uri", adUrl)
                    }.toString()
                }
                // Splits the URI query into a map for logging. For "a=1&b", the result is {a="1",
                // b=""}. For "k=x=y", split gives three parts and keeps k to "x". A repeated key
                // keeps its last value, and any exception gives an empty map.
                val queries = rawRequest.properties.uri.query?.split("&")?.let { params ->
                    runCatching {
                        params.associate {
                            val split = it.split("=")
                            when {
                                split.size == 1 -> split[0] to ""
                                split.size >= 2 -> split[0] to split[1]
                                else -> "" to ""
                            }
                        }
                    }.getOrDefault(emptyMap())
                } ?: emptyMap()
                logAdCallRequest(queries, adapterClasses)
            }

            // The response body is passed straight on. All validation, including an empty ads
            // list, happens in handleAdCallResponse.
            override fun onResponse(caller: Caller<AdCallResponse>, response: Response<AdCallResponse>) {
                handleAdCallResponse(response.body)
            }

            // Maps the failure to an error. A request exception becomes a server error, a parse
            // failure becomes a parse error, and cancellation becomes an internal error. Anything
            // else, such as an IO problem, is reported as a network error.
            override fun onFailure(caller: Caller<AdCallResponse>, exception: Exception) {
                val (errorType, errorCode) = when (exception) {
                    is RequestException      -> GfpErrorType.LOAD_REQUEST_WF_ERROR to "GFP_SERVER_ERROR"
                    is UnmarshallException   -> GfpErrorType.LOAD_PARSE_WF_ERROR to "GFP_INTERNAL_ERROR"
                    is CancellationException -> GfpErrorType.LOAD_REQUEST_WF_ERROR to "GFP_INTERNAL_ERROR"
                    else                     -> GfpErrorType.LOAD_REQUEST_WF_ERROR to "GFP_NETWORK_ERROR"
                }
                NasLogger.w(LOG_TAG, exception.message)
                failMediation(GfpError(
                    errorType,
                    errorCode,
                    exception.message
                ))
            }
        })
    }

    /**
     * Path used when a response is already available. State setup matches startRequest, but no
     * signals are collected and no network call is made. The request is logged with empty queries,
     * and the timeout is armed before the response is handled inline.
     */
    fun startRequestWithResponse(
        productType: AdType,
        adFormatNames: List<String>,
        adCallResponse: AdCallResponse,
        adapterClasses: Set<Class<out T>>,
        requestTimeoutMillis: Long,
        isCustomTimeout: Boolean,
        mediationListener: MediationListener<T>
    ) {
        try {
            this.mediationListener = mediationListener
            this.productType = productType
            this.adFormatNames = adFormatNames
            this.adapterClasses = filterAdapterClasses(adapterClasses)
            this.renderTypes = collectRenderTypes()
            this.requestStartTime = System.currentTimeMillis()
        } catch (e: GfpException) {
            NasLogger.w(LOG_TAG, e.message)
            failMediation(e.error)
            return
        }
        logOnLoad(productType, adFormatNames, requestTimeoutMillis, isCustomTimeout)
        logAdCallRequest(emptyMap(), adapterClasses)
        requestTimeoutAction.start(requestTimeoutMillis) { reachedToRequestTimeout() }
        handleAdCallResponse(adCallResponse)
    }

    /**
     * Returns the given set unchanged. An empty set throws GfpException, which both start methods
     * turn into failMediation.
     */
    @VisibleForTesting
    @Throws(GfpException::class)
    fun filterAdapterClasses(adapterClasses: Set<Class<out T>>): Set<Class<out T>> {
        if (adapterClasses.isNotEmpty()) {
            return adapterClasses
        } else {
            throw GfpException("There is no adapter available.", GfpErrorType.INTERNAL_ERROR, "GFP_NOT_REGISTERED_PROVIDER")
        }
    }

    /**
     * Tears down the call. A breadcrumb with the current product and response time is written
     * first.
     */
    fun cancelRequest() {
        InternalGfpSdk.logBreadcrumb(
            type = "mediationProcessor.cancel",
            data = mapOf(
                "productType" to productType?.label,
                "adUnitId" to adParam.adUnitId,
                "adCallResTime" to adCallResponseTime
            )
        )
        // The listener is told about cancellation only while the caller has not finished. A
        // finished call has nothing left to cancel. This runs before the listener is nulled below.
        if (CallerState.FINISHED != (adCallCaller as BaseCaller<*>).state) {
            cancellationTokenSource.cancel()
            mediationListener?.onCancelledAdCall()
        }
        // Clearing the queue, timeout, bundle and trackers means any later pickAd or timeout finds
        // nothing to act on.
        pendingAds.clear()
        requestTimeoutAction.stop()
        eventBundle.clear()
        mediationListener = null

        waterfall = null
        eventReporter = null
    }

    /**
     * An empty queue ends the mediation as no-fill. Otherwise exactly one ad is removed and tried
     * through pickAd.
     */
    fun checkAdsAndPick() {
        if (pendingAds.isEmpty()) {
            failMediation(GfpError(GfpErrorType.LOAD_NO_FILL_ERROR, "GFP_NO_FILL", ADS_EMPTY_MESSAGE))
        } else {
            pickAd()
        }
    }

    /**
     * Applies the response config to the SDK before anything else, even when the response turns
     * out to be invalid. A response counts as valid only when its ads list is non-empty.
     */
    @VisibleForTesting
    fun handleAdCallResponse(adCallResponse: AdCallResponse) {
        InternalGfpSdk.onConfigChanged(adCallResponse.config)
        logAdCallEvent(adCallId, EventType.WATERFALL_RECEIVED, adParam.adUnitId) {
            JSONObject().apply {
                put("requestId", adCallResponse.requestId)
                put("rawJson", adCallResponse.toJson().toString())
            }.toString()
        }
        val responseAdCall = adCallResponse.takeIf { it.ads.isNotEmpty() }
        if (responseAdCall != null) {
            logReceivedResponse()
            val isS2S = responseAdCall.ads.any { "S2S" == it.sourceType }
            val isCached = responseAdCall.cachedTimeMillis != null
            logAdCallEvent(adCallId, EventType.RECEIVED_VALID_RESPONSE, adParam.adUnitId) {
                JSONObject().apply {
                    put("responseJson", responseAdCall.toJson().toString())
                    put("isS2S", isS2S)
                    put("fromCache", isCached)
                    if (diskCacheMode) {
                        put("diskCacheMode", true)
                    }
                    responseAdCall.cachedTimeMillis?.let {
                        put("cachedTimeMillis", it)
                    }
                }.toString()
            }
            // The queue is replaced rather than appended, so ads from an earlier response never
            // mix with new ones.
            waterfall = responseAdCall.eventTracking
            pendingAds.clear()
            pendingAds.addAll(responseAdCall.ads)
            // For example, a request started at 1000 ms with a response at 1250 ms gives
            // adCallResponseTime 250. If the start time was never set, the value stays 0.
            requestStartTime?.let {
                adCallResponseTime = System.currentTimeMillis() - it
            }
            cachedTimeMillis = responseAdCall.cachedTimeMillis
            // These bundle entries reach every adapter built later, because createAdapter passes
            // eventBundle to each constructor.
            eventBundle.putLong("adcall_response_time", adCallResponseTime)
            eventBundle.putInt("gfp_no", responseAdCall.randomNumber)
            eventBundle.putInt("video_skip_min", responseAdCall.videoSkipMin)
            eventBundle.putInt("video_skip_after", responseAdCall.videoSkipAfter)
            responseAdCall.cachedTimeMillis?.let {
                eventBundle.putLong("cached_time_millis", it)
            }
            responseAdCall.config?.let {
                eventBundle.putParcelable("active_vew_impression_type", ActiveViewImpressionType.fromConfig(it.activeViewImpressionValue))
                it.autoPlayConfig?.let { autoPlay ->
                    eventBundle.putParcelable("video_auto_play_config", autoPlay)
                }
            }

            // The listener sees the response before caching or picking begins.
            mediationListener?.onReceivedAdCallResponse(adCallResponse)

            // In disk cache mode, picking waits for the prefetch callback. The trailing lambda
            // records the cache file name into cacheFileName, and onSuccess reads that value. If
            // the name was never delivered, the success event has no file name.
            if (diskCacheMode) {
                var cacheFileName: String? = null
                InternalGfpAdCacheManager.cacheAdCallResponse(context, adCallResponse,
                    object: GfpAdCacheManager.PrefetchCallback {
                        override fun onSuccess() {
                            val fileName = cacheFileName
                            logEvent(
                                EventType.CACHE_PREFETCH_SUCCESS,
                                adCallResponse.adUnit,
                                adCallId,
                                jsonSupplier = { JSONObject().apply { fileName?.let { put("cacheFileName", it) } }.toString() }
                            )
                            checkAdsAndPick()
                        }

                        override fun onFailure(error: GfpAdCacheError) {
                            val errorType = error.javaClass.simpleName
                            val message = error.message
                            val cause = error.cause?.toString()
                            logEvent(
                                EventType.CACHE_PREFETCH_FAILED,
                                adCallResponse.adUnit,
                                adCallId,
                                isError = true,
                                jsonSupplier = {
                                    JSONObject().apply {
                                        put("error", errorType)
                                        message?.let { put("message", it) }
                                        cause?.let { put("cause", it) }
                                    }.toString()
                                }
                            )
                            // A cache failure is only passed to the listener. No ad is picked on
                            // this path.
                            handleCacheFailure(error)
                        }
                    }
                ) { fileName ->
                    cacheFileName = fileName
                }
            } else checkAdsAndPick()
        } else {
            NasLogger.w(LOG_TAG, ADS_EMPTY_MESSAGE)
            // A response with no ads is treated as an init error, not as a no-fill.
            failMediation(GfpError(GfpErrorType.INIT_ERROR, "GFP_RECEIVED_INVALID_PROPERTY", ADS_EMPTY_MESSAGE))
        }
    }

    /**
     * Logs under the ad unit named in the response rather than adParam's unit id.
     */
    private fun logEvent(type: EventType, unitId: String, prefetchAdCallId: String, isError: Boolean = false, jsonSupplier: () -> String) {
        logAdCallEvent(prefetchAdCallId, type, unitId, isError, jsonSupplier)
    }

    /**
     * Removes one ad and validates the ad info, render type, creative type, product type and C2S
     * sub render type in that order. Any null or lookup failure becomes an INTERNAL_ERROR pick
     * error.
     */
    @VisibleForTesting
    fun pickAd() {
        val ad: PickedAd
        val adInfo: AdInfo
        val renderType: AdNetwork
        val creativeType: AdFormat
        val adType: AdType
        val c2sSubRenderType: NativeAdType
        try {
            ad = Validate.checkNotNull(pendingAds.poll(), "Ad is null.")
            logAdapterPickAttempt()
            // The reporter is created right after the poll and before validation, so later
            // validation failures are still tracked against this ad.
            eventReporter = createEventReporter(ad)
            adInfo = Validate.checkNotNull(ad.adInfo, "AdInfo is null.")
            renderType = Validate.checkNotNull(AdNetwork.fromLabel(ad.renderLabel()), "Invalid render type.")
            creativeType = Validate.checkNotNull(AdFormat.fromLabel(ad.creativeType), "Invalid creative type.")
            adType = Validate.checkNotNull(productType, "Invalid product type.")
            c2sSubRenderType = Validate.checkNotNull(NativeAdType.findByTypeName(adInfo.sdkRequestInfo.get("c2sSubRenderType")), "Invalid sub render type.")
        } catch (e: Exception) {
            handleAdapterPickError(
                GfpError(
                    GfpErrorType.INTERNAL_ERROR,
                    "GFP_RECEIVED_INVALID_PROPERTY",
                    e.message
                )
            )
            return
        }

        // EMPTY is a valid render type that means no ad should be shown. It is reported as no-fill
        // through handleEmptyRenderType and no adapter is built.
        if (AdNetwork.EMPTY == renderType) {
            handleEmptyRenderType()
            return
        }

        // Always non-null here because it was set in the try block above. The elvis only satisfies
        // the compiler.
        val reporter = eventReporter ?: return
        try {
            // onPickedAd runs only after createAdapter returns. If createAdapter throws, neither
            // listener callback fires.
            mediationListener?.onPickedAdapter(
                createAdapter(context, adParam, ad, renderType, creativeType, adType, c2sSubRenderType, reporter)
            )
            mediationListener?.onPickedAd(ad)
        } catch (e: AdapterNotFoundException) {
            NasLogger.w(LOG_TAG, e.message ?: "Not found adapter.")
            handleAdapterPickError(e.error)
        }
    }

    /**
     * Empties the queue, so the next checkAdsAndPick ends as no-fill.
     */
    fun clearPendingAds() {
        pendingAds.clear()
    }

    /**
     * Stops the timeout without touching any other state.
     */
    fun stopRequestTimeout() {
        requestTimeoutAction.stop()
    }

    /**
     * Timeout handler. Load-error tracking happens only if an ad was already polled. Its response
     * time is measured from the request start, or is 0 if no start was recorded. The mediation
     * then fails with a timeout error.
     */
    @VisibleForTesting
    internal fun reachedToRequestTimeout() {
        val gfpError = GfpError(GfpErrorType.LOAD_REQUEST_TIMEOUT_ERROR, "GFP_REQUEST_TIMEOUT", stat = EventTrackingStatType.TIMEOUT)

        eventReporter?.let {
            val elapsedTime = requestStartTime?.let { System.currentTimeMillis() - it } ?: 0L

            it.trackLoadError(
                EventReporterQueries(
                    error = gfpError,
                    responseTimeMillis = elapsedTime,
                    adCallResTimeMillis = adCallResponseTime
                )
            )
        }

        failMediation(gfpError)
    }

    /**
     * Reports a failure for one ad. Response time is sent as 0, and elapsed-since-caching is null
     * for responses that were not cached. The listener gets onErrorDuringAdapterPick, not
     * onFailedToMediate, so the mediation itself is not ended here.
     */
    @VisibleForTesting
    fun handleAdapterPickError(gfpError: GfpError) {
        reportMediationError(gfpError)
        eventReporter?.let {
            val elapsedTime = cachedTimeMillis?.let { System.currentTimeMillis() - it }
            it.trackLoadError(
                EventReporterQueries.Builder()
                    .setError(gfpError)
                    .setResponseTimeMillis(0L)
                    .setAdCallResTimeMillis(adCallResponseTime)
                    .setElapsedTimeMillisFromCaching(elapsedTime)
                    .build()
            )
        }
        mediationListener?.onErrorDuringAdapterPick(gfpError)
    }

    /**
     * Ends the mediation. The error is logged first, then passed to the listener if one is still
     * attached.
     */
    @VisibleForTesting
    fun failMediation(gfpError: GfpError) {
        reportMediationError(gfpError)
        mediationListener?.onFailedToMediate(gfpError)
    }

    /**
     * Passes the cache error through unchanged.
     */
    @VisibleForTesting
    fun handleCacheFailure(error: GfpAdCacheError) {
        mediationListener?.onFailedToCache(error)
    }

    /**
     * Completes the tracking sequence for an empty ad as if it had been shown: attached, rendered,
     * viewable, then ack. The first three use the builder as created. Only the ack carries timing
     * and NORMAL stat, because the builder is configured just before that build. The listener then
     * gets a no-fill failure.
     */
    @VisibleForTesting
    fun handleEmptyRenderType() {
        val gfpError = GfpError(GfpErrorType.LOAD_NO_FILL_ERROR, "GFP_NO_FILL", "Empty render type.")
        reportEmptyRenderType(gfpError)
        eventReporter?.let {
            val queriesBuilder = EventReporterQueries.Builder()
            it.trackAttached(queriesBuilder.build())
            it.trackRenderedImpression(queriesBuilder.build())
            it.trackViewableImpression(queriesBuilder.build())

            val elapsedTime = cachedTimeMillis?.let { System.currentTimeMillis() - it }
            it.trackAckImpression(
                queriesBuilder
                    .setResponseTimeMillis(0L)
                    .setAdCallResTimeMillis(adCallResponseTime)
                    .setElapsedTimeMillisFromCaching(elapsedTime)
                    .setEventTrackingStatType(EventTrackingStatType.NORMAL)
                    .build()
            )
        }
        mediationListener?.onFailedToMediate(gfpError)
    }

    /**
     * Refuses blacklisted render types, then picks the first adapter class whose provider matches
     * all four criteria. It builds that class reflectively with the (Context, AdParam, PickedAd,
     * EventTracker, Bundle) constructor.
     */
    @VisibleForTesting
    @Throws(AdapterNotFoundDetailException::class, BlacklistedAdProviderException::class)
    fun createAdapter(
        context: Context,
        adParam: AdParam,
        gfpAd: PickedAd,
        renderType: AdNetwork,
        creativeType: AdFormat,
        productType: AdType,
        c2sSubRenderType: NativeAdType,
        eventReporter: EventTracker
    ): T {
        try {
            // Every adapter gets the shared eventBundle, so response data written earlier is
            // available to it.
            if (renderType !in renderTypes) {
                val adapterClass = adapterClasses.firstOrNull {
                    AdapterMatcher.matchesAdapterClass(it, renderType, creativeType, productType, c2sSubRenderType)
                } ?: throw AdapterNotFoundDetailException(renderType, creativeType, productType, c2sSubRenderType)

                val constructor = adapterClass.getDeclaredConstructor(
                    Context::class.java,
                    AdParam::class.java,
                    PickedAd::class.java,
                    EventTracker::class.java,
                    Bundle::class.java
                )
                return constructor.newInstance(context, adParam, gfpAd, eventReporter, eventBundle)
            } else {
                throw BlacklistedAdProviderException(renderType, creativeType, productType)
            }
        } catch (e: AdapterNotFoundException) {
            // Not-found errors are rethrown as they are. Any other failure, such as a missing
            // constructor or an exception inside the constructor, is logged and wrapped as
            // AdapterNotFoundDetailException without the sub render type.
            throw e
        } catch (e: Throwable) {
            NasLogger.d(LOG_TAG, "failed to create adapter. cause: %s", e)
            throw AdapterNotFoundDetailException(renderType, creativeType, productType)
        }
    }

    /**
     * Finds the Provider registered for an adapter class and compares it with the ad. A class with
     * no provider never matches.
     */
    private object AdapterMatcher {
        fun matchesAdapterClass(
            cls: Class<out GfpAdAdapter>,
            renderType: AdNetwork,
            creativeType: AdFormat,
            productType: AdType,
            c2sSubRenderType: NativeAdType
        ): Boolean = matchesProvider(AdProviderManager.getAdapterProvider(cls), renderType, creativeType, productType, c2sSubRenderType)

        private fun matchesProvider(
            provider: Provider?,
            renderType: AdNetwork,
            creativeType: AdFormat,
            productType: AdType,
            c2sSubRenderType: NativeAdType
        ): Boolean =
            provider?.let {
                // The render and creative types must be members of the provider's sets, while the
                // product type and sub render type must match exactly.
                renderType in it.renderType &&
                creativeType in it.creativeType &&
                productType == it.productType &&
                c2sSubRenderType == it.renderSubType
            } ?: false
    }

    /**
     * Combines GFP trackers from the waterfall, looked up by the ad's tracker key, with the ad's
     * own provider trackers. Either side falls back to an empty container when it is missing.
     */
    @VisibleForTesting
    fun createEventReporter(gfpAd: PickedAd): EventTracker {
        val gfpTrackers = waterfall?.trackersByType?.trackersFor(gfpAd.trackerKey())
            ?: EventTrackerContainer()
        val providerTrackers = gfpAd.eventTracking?.trackersByType
            ?: run {
                NasLogger.d(LOG_TAG, "ad.eventTracking is null")
                EventTrackerContainer()
            }

        return EventTracker(gfpTrackers, providerTrackers, adCallId, adParam.adUnitId)
    }

    /**
     * Breadcrumb type is the lowercase event name; for example, TRIED_TO_PICK_ADAPTER gives
     * "mediationProcessor.tried_to_pick_adapter". The error fields are added only when an error is
     * given.
     */
    @VisibleForTesting
    fun logMediationEvent(eventType: MediationEventType, gfpError: GfpError? = null) = InternalGfpSdk.logBreadcrumb(
        type = "mediationProcessor.${eventType.name.lowercase()}",
        data = mutableMapOf<String, Any?>(
            "productType" to productType?.label,
            "adUnitId" to adParam.adUnitId,
        ).apply {
            if (adCallResponseTime != 0L) {
                put("adCallResTime", adCallResponseTime)
            }
            if (gfpError != null) {
                put("errorCode", gfpError.errorCode)
                put("errorSubCode", gfpError.errorSubCode)
                put("errorMessage", gfpError.errorMessage)
            }
        }
    )

    /**
     * Mediation step names used only to build breadcrumb types.
     */
    enum class MediationEventType {
        REQUESTED_AD_CALL,
        RECEIVED_AD_CALL_RESPONSE,
        TRIED_TO_PICK_ADAPTER,
        OCCURRED_MEDIATION_ERROR,
        REACHED_TO_EMPTY_RENDER_TYPE
    }

    companion object {

        /**
         * Tag for all NasLogger output from this class.
         */
        private val LOG_TAG: String = MediationProcessor::class.java.simpleName

        /**
         * Message used both for a response with no ads and for an empty queue when picking.
         */
        private const val ADS_EMPTY_MESSAGE = "Ads is empty."
        /**
         * Values for the timeoutPhase field in MEDIATION_ERROR events.
         */
        private const val BEFORE_WATERFALL_PHASE = "BEFORE_WATERFALL"
        private const val AFTER_WATERFALL_PHASE = "AFTER_WATERFALL"
    }
}
