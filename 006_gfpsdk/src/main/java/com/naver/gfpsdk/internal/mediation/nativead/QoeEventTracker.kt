/*
 * Tracks playback of a video ad and sends periodic QoE event reports as JSON POST requests. A
 * background HandlerThread repeatedly runs updateRunnable, which takes the next interval from a
 * policy queue built from the tracking time table and posts an event once the reported media
 * position reaches the expected point. The HTTP send also runs on that thread. The player feeds
 * positions through onVideoProgressUpdate, app background changes stop or resume the schedule, and
 * pause or complete calls post extra events. startTracking must run first to create the thread,
 * and destroy quits the thread and unregisters the background callback.
 */
package com.naver.gfpsdk.internal.mediation.nativead

import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.util.Base64
import androidx.annotation.VisibleForTesting
import com.naver.ads.Nas
import com.naver.ads.NasLogger
import com.naver.ads.collect.CircularFifoQueue
import com.naver.ads.network.raw.HttpHeaders
import com.naver.ads.network.raw.HttpMethod
import com.naver.ads.network.raw.HttpRequestProperties
import com.naver.ads.network.raw.HttpUrlBuilder
import com.naver.ads.persistence.NasFlag
import com.naver.ads.util.Validate
import com.naver.ads.video.VideoProgressUpdate
import com.naver.ads.visibility.BackgroundDetector
import com.naver.ads.network.raw.HttpClient
import com.naver.ads.network.raw.HttpRequest
import com.naver.gfpsdk.GfpSdk as SdkContext
import com.naver.gfpsdk.mediation.QoeTrackingInfo
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * durationMillis is the media length, and it is sent unchanged in every event.
 */
internal class QoeEventTracker(
    @get:VisibleForTesting internal val trackingInfo: QoeTrackingInfo,
    private val durationMillis: Long
) {

    /**
     * Sequence number for each posted event; every post takes the value and increments it, and
     * resetTracking sets it back to 0.
     */
    private var logSeq = AtomicInteger(0)
    /**
     * Wall-clock time at construction, reported as both the log start time and the tracking id
     * generation time; resetTracking does not change it.
     */
    private val startTimeMillis = System.currentTimeMillis()

    /**
     * Despite its name, holds the media position of the last posted event: postEvent stores it,
     * and updateRunnable adds the interval to it to get the next expected position.
     */
    @VisibleForTesting
    internal var currentTimeMillis = AtomicLong(0)

    /**
     * Starts at 0, so the first scheduled run fires with no delay and only then reads the first
     * interval from the policy.
     */
    @VisibleForTesting
    internal var updateIntervalSeconds = AtomicInteger(0)

    @VisibleForTesting
    internal var mediaPositionMillis = AtomicLong(0)

    /**
     * Set by sendTrackingPauseEvent and cleared only by startTracking; while true the runnable
     * keeps rescheduling itself but posts nothing.
     */
    @VisibleForTesting
    internal var paused = AtomicBoolean(false)
    private var inBackground = AtomicBoolean(BackgroundDetector.isInBackground())
    private var trackingId = generateTrackingId()

    @VisibleForTesting
    internal var handler: Handler? = null

    /**
     * getAndSet returns the old state, so the schedule changes only on a real transition and
     * repeated notifications of the same state cannot stack extra runnables.
     */
    private val backgroundCallback = BackgroundDetector.BackgroundStateChangeCallback { newInBackground ->
        if (inBackground.getAndSet(newInBackground) != newInBackground) {
            if (newInBackground) {
                stopUpdates()
            } else {
                scheduleNextUpdate()
            }
        }
    }

    /**
     * Null when the time table is empty, and startTracking then destroys the tracker instead of
     * starting.
     */
    @VisibleForTesting
    internal val policyQueue = trackingInfo.timeTable.takeIf {
        it.isNotEmpty()
    }?.let {
        CircularFifoQueue(it)
    }

    init {
        NasLogger.i(logTag, "created")
    }

    /**
     * Runs on the handler thread and always reschedules itself, so one chain of runs lasts until
     * stopUpdates or destroy removes it.
     */
    @VisibleForTesting
    internal val updateRunnable = Runnable {
        // Uses the interval that was in force before polling, so the expected position belongs to
        // the period that just ended; e.g. last post at 10000 ms with a 5 s interval gives 15000.
        val expectedMediaPositionMillis = currentTimeMillis.get() + updateIntervalSeconds.get() * millisPerSecond
        // Advance to the next interval of the policy
        policyQueue?.takeIf { !it.isEmpty() }
            ?.poll()?.let { timeSeconds ->
                // Next time interval
                updateIntervalSeconds.set(timeSeconds)
            }
        // With the 50 ms threshold, a position of 14960 against an expected 15000 posts, but 14950
        // does not, because 15000 > 15000 is false.
        if (!paused.get() && mediaPositionMillis.get() + updateThresholdMillis > expectedMediaPositionMillis) {
            // This is where to send a QoE event request
            postEvent(mediaPositionMillis.get(), logSeq.getAndIncrement(), currentTimeMillis.get(), durationMillis)
        }
        scheduleNextUpdate()
    }

    /**
     * A negative position makes the elvis return exit early, so the last good position is kept.
     */
    fun onVideoProgressUpdate(videoProgressUpdate: VideoProgressUpdate): Unit = mediaPositionMillis
        .set(videoProgressUpdate.currentTimeMillis.takeIf { it >= 0 }
            ?: return)

    /**
     * Acts only when playback restarts near the start, such as a replay from 0; a call at 3000 ms
     * changes nothing. It refills the policy queue and issues a new tracking id, but
     * startTimeMillis stays the same.
     */
    fun resetTracking(currentPositionMillis: Long) {
        if (currentPositionMillis < updateThresholdMillis) {
            logSeq.set(0)
            mediaPositionMillis.set(currentPositionMillis)
            trackingId = generateTrackingId()
            currentTimeMillis.set(0)
            updateIntervalSeconds.set(0)
            trackingInfo.timeTable.takeIf {
                it.isNotEmpty()
            }?.let { timeTable ->
                policyQueue?.addAll(timeTable)
            }
        }
    }

    /**
     * Stores the position right away on the caller's thread, so the next updateRunnable measures
     * from it. If the handler is null (before start or after destroy) the send is dropped, but the
     * field is still updated.
     */
    @VisibleForTesting
    internal fun postEvent(
        currentTimeMillis: Long,
        logSeq: Int,
        lastLogStartMediaTimeMillis: Long,
        durationMillis: Long
    ) {
        this.currentTimeMillis.set(currentTimeMillis)
        handler?.post { sendEvent(currentTimeMillis, logSeq, lastLogStartMediaTimeMillis, durationMillis) }
    }

    @Suppress("SameParameterValue")
    private fun sendEvent(
        currentTimeMillis: Long,
        logSequence: Int,
        lastLogStartMediaTimeMillis: Long,
        durationMillis: Long
    ) {
        // Each build step runs inside runCatching, so a bad host, path or body skips the send with
        // no log. Failures from execute are swallowed too, and the debug log appears only after
        // execute returns.
        runCatching {
            HttpUrlBuilder.from(trackingInfo.hostString)
                .addPathSegments(trackingInfo.path)
                .toUri()
                .let { Validate.checkNotNull(it) }
        }.mapCatching { uri ->
            val headers = HttpHeaders().apply {
                put("Content-Type", "application/json; charset=UTF-8")
                // The Cookie header is added only when resolveCookie gives a non-null value.
                resolveCookie()?.let { put("Cookie", it) }
            }
            HttpRequestProperties.Builder()
                .method(HttpMethod.POST)
                .uri(uri)
                .headers(headers)
                .body(
                    JSONObject(buildEventBody(
                        currentTimeMillis,
                        logSequence,
                        lastLogStartMediaTimeMillis,
                        durationMillis
                    ))
                )
                .build()
        }.onSuccess { request ->
            runCatching {
                HttpClient.execute(HttpRequest(request), SEND_TIMEOUT_MILLIS)
                NasLogger.d(
                    logTag,
                    "Tried to send a QoE Event" +
                        " (current: $currentTimeMillis, log seq: $logSequence" +
                        ", last log send time: $lastLogStartMediaTimeMillis, duration: $durationMillis)"
                )
            }
        }
    }

    /**
     * Builds one request body: header fields at the top level and a one-element array holding the
     * event. The media sequence repeats the log sequence, and the media span runs from
     * lastLogStartMediaTimeMillis to currentTimeMillis.
     */
    @VisibleForTesting
    internal fun buildEventBody(
        currentTimeMillis: Long,
        logSeq: Int,
        lastLogStartMediaTimeMillis: Long,
        durationMillis: Long
    ): String {
        val body = JSONObject().apply {
            put(keyLogTime, System.currentTimeMillis())
            put(keyLogVersion, QOE_LOG_VERSION)
            put(keySdkVersion, SdkContext.getSdkProperties().sdkVersion)
        }

        val event = JSONObject().apply {
            put(keyLogInfo, JSONObject().apply {
                put(keyLogSeq, logSeq)
                put(keyLogStartTime, startTimeMillis)
                put(keyLogEndTime, System.currentTimeMillis())
                put(keyMediaLogSeq, logSeq)
                put(keyMediaStartTime, lastLogStartMediaTimeMillis)
                put(keyMediaEndTime, currentTimeMillis)
            })
            put(keyTrackingInfo, JSONObject().apply {
                put(keyTrackingId, trackingId)
                put(keyServiceId, trackingInfo.serviceId)
                put(keyOwnerServiceId, trackingInfo.ownerServiceId)
                put(keyTrackingGenTime, startTimeMillis)
            })
            put(keyMediaInfo, JSONObject().apply {
                put(keyMediaType, QOE_MEDIA_TYPE)
                put(keyAdType, QOE_AD_TYPE)
                put(keyMediaLength, durationMillis)
                put(keyCreativeId, trackingInfo.creativeId)
                put(keyLooping, false)
            })
            put(keyPlayerInfo, JSONObject().apply {
                put(keyPlayerType, QOE_PRODUCT_TYPE)
                put(keyPlayerVersion, SdkContext.getSdkProperties().sdkVersion)
                // Uses the persisted flag value and falls back to this process's random UUID if
                // reading the flag throws.
                put(keyPlayerId, runCatching { internalUuidFlag.value }.getOrDefault(internalUuid))
            })
            put(keyClientInfo, JSONObject().apply {
                put(keyClientId, trackingInfo.clientId)
                put(keyUserAgent, Nas.getUserAgent())
                put(keyAppId, trackingInfo.appId)
                put(keyAppVersion, Nas.getApplicationProperties().version)
                put(keyViewerInfo, trackingInfo.viewerInfo)
            })
            // The category object is always present and is empty when there are no service
            // category codes.
            put(keyCategoryInfo, JSONObject().apply {
                trackingInfo.serviceCategoryCode?.takeIf {
                    it.isNotEmpty()
                }?.let { serviceCategoryCodes ->
                    put(keyServiceCategoryCode, JSONArray().apply {
                        serviceCategoryCodes.forEach {
                            put(it)
                        }
                    })
                }
            })
            // takeIf yields null for an empty object, and org.json's put with a null value removes
            // the key, so the category app info is left out entirely.
            put(keyCategoryAppInfo, JSONObject().apply {
                trackingInfo.entryPoint?.takeIf {
                    it.isNotBlank()
                }?.let { entryPoint ->
                    put(keyEntryPoint, entryPoint)
                }
                trackingInfo.stmsId?.takeIf {
                    it.isNotBlank()
                }?.let { stmsId ->
                    put(keyStmsId, stmsId)
                }
            }.takeIf {
                it.length() > 0
            })
        }

        body.put(keyLogData, JSONArray().apply {
            put(event)
        })

        return body.toString()
    }

    /**
     * 16 random bytes encoded as URL-safe Base64 without padding or line breaks give a
     * 22-character id.
     */
    @VisibleForTesting
    internal fun generateTrackingId(): String = ByteArray(16).also {
        SecureRandom().nextBytes(it)
    }.let {
        Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * A non-blank cookie from the tracking info wins; otherwise the user properties cookie is
     * used, which may itself be null.
     */
    @VisibleForTesting
    internal fun resolveCookie(): String? = trackingInfo.cookieString
        ?.takeIf { it.isNotBlank() }
        ?: SdkContext.getUserProperties().cookieString

    /**
     * quitSafely still delivers messages that are already due, such as sends already posted, but
     * drops delayed ones. Nulling the handler then turns later posts and schedules into no-ops.
     */
    fun destroy() {
        NasLogger.i(logTag, "destroy")
        handler?.removeCallbacks(updateRunnable)
        handler?.looper?.quitSafely()
        BackgroundDetector.removeCallback(backgroundCallback)
        handler = null
    }

    /**
     * Removing the callback before adding it keeps a repeated call from registering it twice. A
     * second call with a live handler only clears the paused and background flags and does not
     * start another update chain.
     */
    fun startTracking() {
        NasLogger.i(logTag, "startTracking")
        inBackground.set(false)
        paused.set(false)
        BackgroundDetector.removeCallback(backgroundCallback)
        BackgroundDetector.addCallback(backgroundCallback)
        if (policyQueue == null) {
            NasLogger.w(logTag, "Empty QoE policy, will not start tracking")
            destroy()
        } else if (handler == null) {
            handler = HandlerThread(
                "QoeEventTracker", Process.THREAD_PRIORITY_BACKGROUND
            ).also { it.start() }
                .let { Handler(it.looper) }
            scheduleNextUpdate()
        }
    }

    @VisibleForTesting
    internal fun scheduleNextUpdate() {
        // The delay is the current interval converted to milliseconds, so 3 s waits 3000 ms, and
        // it is 0 before the first poll.
        handler?.postDelayed(updateRunnable, updateIntervalSeconds.get() * millisPerSecond)
    }

    @VisibleForTesting
    internal fun stopUpdates() {
        NasLogger.i(logTag, "stopUpdatePolicyAndSendEvent")
        handler?.removeCallbacks(updateRunnable)
    }

    /**
     * The pause event is posted before paused is set, and postEvent ignores the paused flag
     * anyway; after this call the schedule keeps running but stops posting.
     */
    fun sendTrackingPauseEvent() {
        NasLogger.i(logTag, "trackingPauseEvent")
        postEvent(mediaPositionMillis.get(), logSeq.getAndIncrement(), currentTimeMillis.get(), durationMillis)
        paused.set(true)
    }

    /**
     * Unlike pause, this does not set paused or stop the schedule, so periodic events continue
     * until destroy or a pause.
     */
    fun sendTrackingCompleteEvent() {
        NasLogger.i(logTag, "trackingCompleteEvent")
        postEvent(mediaPositionMillis.get(), logSeq.getAndIncrement(), currentTimeMillis.get(), durationMillis)
    }

    private companion object {
        private val logTag = QoeEventTracker::class.java.simpleName
        private const val QOE_LOG_VERSION = 1
        private const val SEND_TIMEOUT_MILLIS = 10_000L
        private const val QOE_MEDIA_TYPE = "AD"
        private const val QOE_AD_TYPE = "OUTSTREAM"
        private const val QOE_PRODUCT_TYPE = "glad_and"
        /**
         * Tolerance in milliseconds, used both for deciding whether an interval was reached and
         * for recognising a restart in resetTracking.
         */
        private const val updateThresholdMillis = 50L
        private const val millisPerSecond = 1000L

        private const val keyLogTime = "ltt"
        private const val keyLogVersion = "lv"
        private const val keySdkVersion = "lsv"

        private const val keyLogData = "ld"
        private const val keyLogInfo = "li"
        private const val keyLogSeq = "lo"
        private const val keyLogStartTime = "lst"
        private const val keyLogEndTime = "let"
        private const val keyMediaLogSeq = "mlo"
        private const val keyMediaStartTime = "mst"
        private const val keyMediaEndTime = "met"
        private const val keyTrackingInfo = "ti"
        private const val keyTrackingId = "tid"
        private const val keyServiceId = "sid"
        private const val keyOwnerServiceId = "osid"
        private const val keyTrackingGenTime = "tidgt"
        private const val keyMediaInfo = "mi"
        private const val keyMediaType = "mt"
        private const val keyAdType = "adt"
        private const val keyMediaLength = "ml"
        private const val keyCreativeId = "mid"
        private const val keyLooping = "l"
        private const val keyPlayerInfo = "pi"
        private const val keyPlayerType = "pt"
        private const val keyPlayerVersion = "pv"
        private const val keyPlayerId = "pid"
        private const val keyClientInfo = "cli"
        private const val keyClientId = "cid"
        private const val keyUserAgent = "ua"
        private const val keyAppId = "ai"
        private const val keyAppVersion = "av"
        private const val keyViewerInfo = "vi"

        /**
         * Created once per process and used as the default value of the persisted flag, and also
         * as the fallback when the flag cannot be read.
         */
        private val internalUuid = UUID.randomUUID().toString()
        private val internalUuidFlag = NasFlag.of(
            "com.naver.gfpsdk.INTERNAL_UUID_QOE", internalUuid, 2, 1
        )

        private const val keyCategoryAppInfo = "cai"
        private const val keyEntryPoint = "ep"
        private const val keyStmsId = "sti"
        private const val keyCategoryInfo = "ci"
        private const val keyServiceCategoryCode = "scc"
    }
}
