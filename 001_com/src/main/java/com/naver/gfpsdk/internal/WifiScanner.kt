/*
 * Turns Wi-Fi scan results into AccessPoint lists, adding Wi-Fi round-trip-time ranging data when
 * the device and permissions allow it. Callers get a scanner from getInstance, which returns a
 * shared plain-conversion object below API 28 and otherwise a weakly cached ranging scanner bound
 * to a handler. The ranging scanner picks rangeable results, starts ranging, and merges ranged
 * access points with the rest. A failed check, an exception or a ranging failure makes it convert
 * all scan results without ranging data. A null scan list produces an empty list.
 */
package com.naver.gfpsdk.internal

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.MacAddress
import android.net.wifi.ScanResult
import android.net.wifi.rtt.RangingRequest
import android.net.wifi.rtt.RangingResult
import android.net.wifi.rtt.RangingResultCallback
import android.net.wifi.rtt.WifiRttManager
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import com.naver.ads.NasLogger
import java.lang.ref.WeakReference
import java.util.concurrent.Executor

/**
 * handler is null only for FallbackScanner; RttScanner uses it to run ranging callbacks.
 */
internal sealed class WifiScanner(
    val handler: Handler?
) {

    /**
     * Results reach the caller through callback, possibly later on the handler thread, rather than
     * as a return value.
     */
    abstract fun scan(
        scanResults: List<ScanResult>?,
        connectedBssid: String?,
        connectedSecurityType: Int,
        callback: (List<AccessPoint>) -> Unit
    )

    /**
     * Maps one-to-one in input order, stamping every access point with the same two timestamps.
     */
    protected fun convertResults(
        scanResults: List<ScanResult>,
        connectedBssid: String?,
        connectedSecurityType: Int,
        currentTimeMillis: Long,
        elapsedRealtimeMillis: Long
    ): List<AccessPoint> {
        return scanResults.map {
            AccessPoint.fromScanResult(it, connectedBssid, connectedSecurityType, currentTimeMillis, elapsedRealtimeMillis)
        }
    }

    /**
     * Needs API 28; getInstance checks the SDK level before constructing it.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    private class RttScanner(
        private val context: Context,
        handler: Handler
    ) : WifiScanner(handler) {

        /**
         * Null when the service is not available; scan checks for this before ranging.
         */
        private val rttManager = ContextCompat.getSystemService(context, WifiRttManager::class.java)

        // Delivers ranging callbacks on the given handler's thread.
        private val executor = Executor { runnable ->
            handler.post(runnable)
        }

        /**
         * The lint check is suppressed because fine location permission is checked at runtime in
         * the condition below.
         */
        @SuppressLint("MissingPermission")
        override fun scan(
            scanResults: List<ScanResult>?,
            connectedBssid: String?,
            connectedSecurityType: Int,
            callback: (List<AccessPoint>) -> Unit
        ) {
            // Captured once, before any async work, so ranged and fallback results carry the time
            // of this call, not the time ranging finishes.
            val currentTimeMillis = System.currentTimeMillis()
            val elapsedRealtimeMillis = SystemClock.elapsedRealtime()

            // Ranging is skipped when there are no results, fine location is not granted, the
            // device lacks the RTT feature, or RTT is currently unavailable.
            if (scanResults == null || !PermissionChecker.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                !context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_RTT) ||
                rttManager == null || !rttManager.isAvailable
            ) {
                deliverResults(callback, scanResults, this, connectedBssid, connectedSecurityType, currentTimeMillis, elapsedRealtimeMillis)
                return
            }

            // Only 802.11mc responders can be ranged, capped at the request limit; if the limit
            // were 10 and 15 responders were found, the first 10 in scan order are ranged and the
            // other 5 are reported without ranging.
            val availableAccessPoints = scanResults.filter {
                it.is80211mcResponder && it.channelWidth >= 0
            }.take(RangingRequest.getMaxPeers())

            if (availableAccessPoints.isEmpty()) {
                deliverResults(callback, scanResults, this, connectedBssid, connectedSecurityType, currentTimeMillis, elapsedRealtimeMillis)
                return
            }

            // The builder can throw; in that case every result is reported without ranging.
            val rangingRequest = try {
                RangingRequest.Builder().addAccessPoints(availableAccessPoints).build()
            } catch (e: Exception) {
                // The ranging request could not be built.
                deliverResults(callback, scanResults, this, connectedBssid, connectedSecurityType, currentTimeMillis, elapsedRealtimeMillis)
                return
            }

            // Keys every scan result, not only the ranged ones, by MAC address so that unranged
            // results can be added back later. A later duplicate BSSID replaces an earlier one,
            // and a result with an unparsable BSSID is left out of the ranged output.
            val map = hashMapOf<MacAddress, ScanResult>()
            scanResults.forEach { result ->
                try {
                    map[MacAddress.fromString(result.BSSID)] = result
                } catch (e: IllegalArgumentException) {
                    // Invalid MAC address string.
                }
            }

            // startRanging can throw, for example on a permission change; the fallback then still
            // answers the callback.
            try {
                rttManager.startRanging(rangingRequest, executor,
                    RangingCallback(callback, map,
                        connectedBssid, connectedSecurityType,
                        currentTimeMillis, elapsedRealtimeMillis,
                        scanResults, this))
            } catch (e: Exception) {
                NasLogger.w(logTag, "RTT ranging failed. ${e.message}")
                deliverResults(callback, scanResults, this, connectedBssid, connectedSecurityType, currentTimeMillis, elapsedRealtimeMillis)
            }
        }

        /**
         * Carries the full scan context so either outcome can build a complete list; map is
         * drained while results are processed.
         */
        @RequiresApi(Build.VERSION_CODES.P)
        private class RangingCallback(
            private val callback: (List<AccessPoint>) -> Unit,
            private val map: HashMap<MacAddress, ScanResult>,
            private val connectedBssid: String?,
            private val connectedSecurityType: Int,
            private val currentTimeMillis: Long,
            private val elapsedRealtimeMillis: Long,
            private val scanResults: List<ScanResult>,
            private val scanner: RttScanner
        ) : RangingResultCallback() {

            /**
             * Example: for scan results A, B and C where only A ranges successfully, A is built
             * from its ranging result and B and C are built from their scan results. Ranged
             * entries come first; the remaining ones follow in HashMap order.
             */
            override fun onRangingResults(results: List<RangingResult>) {
                try {
                    NasLogger.d(logTag, "RTT ranging succeeded: ${results.count { it.status == RangingResult.STATUS_SUCCESS }}/${results.size} results")
                    val accessPoints = buildList {
                        results.filter {
                            it.status == RangingResult.STATUS_SUCCESS
                        }.forEach { result ->
                            val macAddress = result.macAddress
                            // remove keeps each scan result from appearing twice and leaves only
                            // the unranged ones in map.
                            map.remove(macAddress)?.let { scanResult ->
                                val accessPoint = AccessPoint.fromRangingResult(scanResult, result, connectedBssid, connectedSecurityType, currentTimeMillis, elapsedRealtimeMillis)
                                add(accessPoint)
                            }
                        }
                        // Access points that were not ranged are reported without ranging data.
                        map.forEach {
                            add(AccessPoint.fromScanResult(it.value, connectedBssid, connectedSecurityType, currentTimeMillis, elapsedRealtimeMillis))
                        }
                    }
                    callback(accessPoints)
                } catch (e: Exception) {
                    // Failed to process ranging results
                    NasLogger.w(logTag, "Failed to process RTT ranging results. ${e.message}")
                    // Rebuilds from the original scanResults, because map may already be partly
                    // drained.
                    deliverResults(callback, scanResults, scanner, connectedBssid, connectedSecurityType, currentTimeMillis, elapsedRealtimeMillis)
                }
            }

            /**
             * A failure code reports every scan result without ranging data.
             */
            override fun onRangingFailure(code: Int) {
                try {
                    NasLogger.w(logTag, "RTT ranging failed with code: $code")
                    deliverResults(callback, scanResults, scanner, connectedBssid, connectedSecurityType, currentTimeMillis, elapsedRealtimeMillis)
                } catch (e: Exception) {
                    // Failed to handle ranging failure
                    NasLogger.w(logTag, "Failed to handle RTT ranging failure. ${e.message}")
                }
            }
        }

        companion object {
            /**
             * Shared by the scanner and RangingCallback, which passes its scanner reference so
             * convertResults can be reached. Null scanResults gives an empty list.
             */
            private fun deliverResults(
                callback: (List<AccessPoint>) -> Unit,
                scanResults: List<ScanResult>?,
                scanner: RttScanner,
                connectedBssid: String?,
                connectedSecurityType: Int,
                currentTimeMillis: Long,
                elapsedRealtimeMillis: Long
            ) {
                val finalResults = scanResults?.let {
                    scanner.convertResults(it, connectedBssid, connectedSecurityType, currentTimeMillis, elapsedRealtimeMillis)
                } ?: emptyList()
                callback(finalResults)
            }
        }
    }

    /**
     * Used below API 28; it never ranges and takes timestamps at call time.
     */
    private object FallbackScanner : WifiScanner(null) {
        override fun scan(
            scanResults: List<ScanResult>?,
            connectedBssid: String?,
            connectedSecurityType: Int,
            callback: (List<AccessPoint>) -> Unit
        ) {
           val finalResults = scanResults?.let {
               convertResults(it, connectedBssid, connectedSecurityType, System.currentTimeMillis(), SystemClock.elapsedRealtime())
           } ?: emptyList()

            callback(finalResults)
        }
    }

    companion object {
        private val logTag = WifiScanner::class.java.simpleName

        /**
         * Volatile so the unlocked read in getInstance sees the latest reference; weak so an
         * unused scanner, along with the context and handler it holds, can be garbage-collected
         * and later recreated.
         */
        @Volatile
        private var instanceRef: WeakReference<WifiScanner>? = null

        /**
         * Double-checked locking: the fast path returns a live instance without locking, and the
         * locked recheck stops two threads from both creating one. While an instance is live,
         * later calls get it with the context and handler of the call that created it, ignoring
         * their own arguments.
         */
        fun getInstance(context: Context, handler: Handler): WifiScanner {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                return FallbackScanner
            }
            instanceRef?.get()?.let {
                return it
            }

            synchronized(this) {
                val oldInstance = instanceRef?.get()
                if (oldInstance != null) {
                    return oldInstance
                }
                return RttScanner(context, handler).also {
                    instanceRef = WeakReference(it)
                }
            }
        }
    }
}
