/*
 * Keeps ad debugger events in memory with a cap on each store: one global queue of debugger
 * events, plus per-ad-call-id queues of ad call events and view layout events. Callers either
 * record events directly, or submit a JSON supplier to a single low-priority daemon thread that
 * builds the event and then records it. An ad call id is tracked in first-seen order when it is
 * new to one map and absent from the other, and past the prefetch cap all per-id state of the
 * oldest such id is dropped. Once a snapshot is set, the OrSnapshot and For readers serve it
 * instead of live data until it is cleared. Most writers return early when the debugger is
 * disabled.
 */
package com.naver.gfpsdk.internal

import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import com.naver.gfpsdk.GfpAdDebugger
import com.naver.gfpsdk.GfpResponseInfo
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Thread-safe, bounded in-memory storage for debugger events, ad-call events and view layout events. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal object AdDebuggerEventStore {
    const val MAX_AD_CALL_EVENTS_PER_ID = 500
    const val MAX_VIEW_LAYOUT_EVENTS_PER_ID = 200
    const val MAX_DEBUGGER_EVENTS = 1000
    const val MAX_PREFETCH_ENTRIES = 100

    private val debuggerEvents = ConcurrentLinkedQueue<DebuggerEvent>()

    @Volatile
    var debuggerSnapshot: List<DebuggerEvent> = emptyList()
        private set

    private val adCallEventsById = ConcurrentHashMap<String, ConcurrentLinkedQueue<AdCallEvent>>()
    private val viewLayoutEventsByAdCallId = ConcurrentHashMap<String, ConcurrentLinkedQueue<ViewLayoutEvent>>()
    private val adCallSequences = ConcurrentHashMap<String, AtomicInteger>()
    /**
     * Ad call ids in the order they were first seen in either map; trimPrefetchEntries evicts from
     * its head, so it sets the eviction order for every per-id map.
     */
    private val prefetchAdCallIds = ConcurrentLinkedQueue<String>()
    private val prefetchToTriggerMap = ConcurrentHashMap<String, String>()

    private val responseInfoById = ConcurrentHashMap<String, GfpResponseInfo>()

    @Volatile private var snapshotAdCallEvents: List<AdCallEvent> = emptyList()
    @Volatile private var snapshotDebuggerEvents: List<DebuggerEvent> = emptyList()
    @Volatile private var snapshotViewLayoutEvents: List<ViewLayoutEvent> = emptyList()
    @Volatile var snapshotFileName: String? = null
        private set

    private fun newLoggerThread(runnable: Runnable) = Thread(runnable, "GfpAdDebugger-Logger").apply {
        isDaemon = true
        priority = Thread.MIN_PRIORITY
    }

    /**
     * A single worker runs queued builds one at a time in submission order, so events submitted
     * from one thread are recorded in the order they were submitted.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(::newLoggerThread)

    @VisibleForTesting
    @JvmStatic
    @JvmOverloads
    fun flush(timeoutMillis: Long = 5000) {
        try {
            // The marker task runs only after every task queued before it has finished, so a
            // return before the timeout means those builds are recorded; on timeout it returns
            // anyway, and on interrupt it restores the interrupt flag.
            val latch = CountDownLatch(1)
            executor.execute { latch.countDown() }
            latch.await(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    fun hasSnapshot(): Boolean = snapshotFileName != null

    fun recordDebuggerEvent(event: DebuggerEvent) {
        if (!GfpAdDebugger.isEnabled()) return
        debuggerEvents.add(event)
        trimDebuggerEvents()
    }

    fun recordAdCallEvent(event: AdCallEvent) {
        if (!GfpAdDebugger.isEnabled()) return
        val newQueue = ConcurrentLinkedQueue<AdCallEvent>()
        // putIfAbsent lets exactly one racing caller create the queue, so isNew is true once per
        // id and the id is queued for eviction once.
        val existing = adCallEventsById.putIfAbsent(event.adCallId, newQueue)
        val isNew = existing == null
        val queue = existing ?: newQueue
        queue.add(event)
        // Example: a view layout event for id a arrives first and queues a; a later ad call event
        // for a creates its queue, but a is not queued a second time.
        if (isNew && !viewLayoutEventsByAdCallId.containsKey(event.adCallId)) {
            prefetchAdCallIds.add(event.adCallId)
            trimPrefetchEntries()
        }
        // Trimming happens after the add and polls from the head, so the oldest events of this id
        // go first.
        trimAdCallEvents(queue)
    }

    fun recordViewLayoutEvent(event: ViewLayoutEvent) {
        if (!GfpAdDebugger.isEnabled()) return
        val newQueue = ConcurrentLinkedQueue<ViewLayoutEvent>()
        val existing = viewLayoutEventsByAdCallId.putIfAbsent(event.adCallId, newQueue)
        val isNew = existing == null
        val queue = existing ?: newQueue
        queue.add(event)
        if (isNew && !adCallEventsById.containsKey(event.adCallId)) {
            prefetchAdCallIds.add(event.adCallId)
            trimPrefetchEntries()
        }
        trimViewLayoutEvents(queue)
    }

    fun nextSequence(adCallId: String): Int {
        // The first call for an id returns 0, then 1, 2 and so on; clear or eviction removes the
        // counter, so numbering restarts at 0.
        val counter = AtomicInteger(0)
        return (adCallSequences.putIfAbsent(adCallId, counter) ?: counter).getAndIncrement()
    }

    fun linkPrefetchToTrigger(prefetchAdCallId: String, triggerAdCallId: String) {
        if (!GfpAdDebugger.isEnabled()) return
        prefetchToTriggerMap[prefetchAdCallId] = triggerAdCallId
    }

    fun getTriggerAdCallId(prefetchAdCallId: String): String? = prefetchToTriggerMap[prefetchAdCallId]
    fun getPrefetchTriggerMap(): Map<String, String> = prefetchToTriggerMap.toMap()

    /**
     * Only the two prefetch event types are read, and both ids must be non-empty; JSON that fails
     * to parse is skipped, and when a prefetch id repeats, the last event wins.
     */
    fun extractPrefetchTriggers(events: List<AdCallEvent>): Map<String, String> =
        events.filter { it.type == EventType.CACHE_PREFETCH_TRIGGERED || it.type == EventType.CACHE_PREFETCH_STARTED }
            .mapNotNull { event ->
                try {
                    val obj = JSONObject(event.json)
                    val prefetchId = obj.optString("prefetchAdCallId", "")
                    val triggerId = obj.optString("triggerAdCallId", "")
                    if (prefetchId.isNotEmpty() && triggerId.isNotEmpty()) prefetchId to triggerId else null
                } catch (_: Exception) { null }
            }.toMap()

    fun submitAdCallEvent(
        adCallId: String,
        timeMillis: Long,
        type: EventType,
        jsonSupplier: () -> String,
        unitId: String?,
        isError: Boolean,
        sequence: Int,
    ) {
        // The supplier runs later on the logger thread, and recordAdCallEvent checks the enabled
        // flag again, so an event is dropped if the debugger is disabled before it is built.
        if (!GfpAdDebugger.isEnabled()) return
        executor.execute { buildAdCallEvent(jsonSupplier, adCallId, timeMillis, type, unitId, isError, sequence) }
    }

    fun submitDebuggerEvent(
        timeMillis: Long,
        type: InitializationState,
        jsonSupplier: () -> String,
        isError: Boolean = false,
    ) {
        // This has no enabled check, and the build it queues does not check the flag either.
        executor.execute { buildDebuggerEvent(jsonSupplier, timeMillis, type, isError) }
    }

    fun refreshDebuggerSnapshot() {
        debuggerSnapshot = AdDebuggerInitEventStore.loadPreviousEvents()
    }

    fun logAdCallEvent(
        adCallId: String, type: EventType, unitId: String?,
        isError: Boolean = false, jsonSupplier: () -> String,
    ) {
        if (!GfpAdDebugger.isEnabled()) return
        // The timestamp and sequence are taken on the calling thread, so they reflect call order
        // even though the JSON is built later.
        submitAdCallEvent(adCallId, System.currentTimeMillis(), type, jsonSupplier, unitId, isError, nextSequence(adCallId))
    }

    fun getDebuggerEvents(): List<DebuggerEvent> = debuggerEvents.toList()

    fun getAllAdCallEvents(): List<AdCallEvent> = adCallEventsById.values.flatMap { it.toList() }

    fun getAdCallEvents(adCallId: String): List<AdCallEvent> = adCallEventsById[adCallId]?.toList() ?: emptyList()

    fun getAllViewLayoutEvents(): List<ViewLayoutEvent> = viewLayoutEventsByAdCallId.values.flatMap { it.toList() }

    fun getViewLayoutEvents(adCallId: String): List<ViewLayoutEvent> =
        viewLayoutEventsByAdCallId[adCallId]?.toList() ?: emptyList()

    fun recordResponseInfo(adCallId: String, responseInfo: GfpResponseInfo) {
        if (!GfpAdDebugger.isEnabled()) return
        responseInfoById[adCallId] = responseInfo
    }

    fun getResponseInfo(adCallId: String): GfpResponseInfo? = responseInfoById[adCallId]

    fun getAdCallEventsOrSnapshot(): List<AdCallEvent> =
        if (hasSnapshot()) snapshotAdCallEvents else getAllAdCallEvents()

    fun getAdCallEventsFor(adCallId: String): List<AdCallEvent> =
        if (hasSnapshot()) snapshotAdCallEvents.filter { it.adCallId == adCallId }
        else getAdCallEvents(adCallId)

    fun getDebuggerEventsOrSnapshot(): List<DebuggerEvent> =
        if (hasSnapshot()) snapshotDebuggerEvents else getDebuggerEvents()

    fun getViewLayoutEventsOrSnapshot(): List<ViewLayoutEvent> =
        if (hasSnapshot()) snapshotViewLayoutEvents else getAllViewLayoutEvents()

    fun getViewLayoutEventsFor(adCallId: String): List<ViewLayoutEvent> =
        if (hasSnapshot()) snapshotViewLayoutEvents.filter { it.adCallId == adCallId }
        else getViewLayoutEvents(adCallId)

    fun setSnapshot(
        adCallEvents: List<AdCallEvent>,
        debuggerEvents: List<DebuggerEvent>,
        viewLayoutEvents: List<ViewLayoutEvent>,
        fileName: String,
    ) {
        snapshotAdCallEvents = adCallEvents
        snapshotDebuggerEvents = debuggerEvents
        snapshotViewLayoutEvents = viewLayoutEvents
        // The file name is written last, and hasSnapshot reads it first; because all four fields
        // are volatile, a reader that sees a non-null name also sees the three lists written
        // before it.
        snapshotFileName = fileName
    }

    fun clearSnapshot() {
        snapshotAdCallEvents = emptyList()
        snapshotDebuggerEvents = emptyList()
        snapshotViewLayoutEvents = emptyList()
        snapshotFileName = null
    }

    /**
     * Running on the logger thread, this clear comes after any builds already queued, so those
     * events are removed too and do not appear afterward.
     */
    fun clearAsync() { executor.execute { clear() } }

    fun clearState() { clear() }

    /**
     * Only live state is reset; the file snapshot fields stay until clearSnapshot.
     */
    fun clear() {
        debuggerEvents.clear()
        debuggerSnapshot = emptyList()
        adCallEventsById.clear()
        viewLayoutEventsByAdCallId.clear()
        adCallSequences.clear()
        prefetchAdCallIds.clear()
        prefetchToTriggerMap.clear()
        responseInfoById.clear()
    }

    private fun buildDebuggerEvent(
        jsonSupplier: () -> String,
        timeMillis: Long,
        type: InitializationState,
        isError: Boolean,
    ) {
        try {
            // If the supplier or either store call throws, the event is dropped without a trace;
            // when appendEvent throws, the event has already been kept in memory.
            val event = DebuggerEvent(timeMillis, type, jsonSupplier(), isError)
            debuggerEvents.add(event)
            trimDebuggerEvents()
            AdDebuggerInitEventStore.appendEvent(event)
        } catch (_: Exception) {
        }
    }

    private fun buildAdCallEvent(
        jsonSupplier: () -> String,
        adCallId: String,
        timeMillis: Long,
        type: EventType,
        unitId: String?,
        isError: Boolean,
        sequence: Int,
    ) {
        try {
            // Going through recordAdCallEvent applies the enabled check, the per-id trim and the
            // first-seen id tracking.
            recordAdCallEvent(AdCallEvent(adCallId, timeMillis, type, jsonSupplier(), unitId, isError, sequence))
        } catch (_: Exception) {
        }
    }

    private fun trimDebuggerEvents() {
        // poll removes from the head, so the oldest events are discarded first.
        while (debuggerEvents.size > MAX_DEBUGGER_EVENTS) debuggerEvents.poll()
    }

    private fun trimAdCallEvents(queue: ConcurrentLinkedQueue<AdCallEvent>) {
        while (queue.size > MAX_AD_CALL_EVENTS_PER_ID) queue.poll()
    }

    private fun trimViewLayoutEvents(queue: ConcurrentLinkedQueue<ViewLayoutEvent>) {
        while (queue.size > MAX_VIEW_LAYOUT_EVENTS_PER_ID) queue.poll()
    }

    /** Drops everything stored for the oldest tracked ad call ids once too many are tracked. */
    private fun trimPrefetchEntries() {
        // Example: with the cap at 100, the 101st tracked id evicts the oldest id from every
        // per-id map, along with any prefetch links that point to it; a null poll ends the loop if
        // another thread drained the queue.
        while (prefetchAdCallIds.size > MAX_PREFETCH_ENTRIES) {
            val id = prefetchAdCallIds.poll() ?: break
            adCallEventsById.remove(id)
            viewLayoutEventsByAdCallId.remove(id)
            adCallSequences.remove(id)
            responseInfoById.remove(id)
            prefetchToTriggerMap.remove(id)
            prefetchToTriggerMap.values.removeAll { it == id }
        }
    }
}
