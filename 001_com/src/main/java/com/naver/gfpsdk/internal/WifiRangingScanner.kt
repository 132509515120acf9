/*
 * Runs one WiFi scan at a time and hands the fresh access point list to the callback.
 * startWifiScan checks permissions and scan availability, starts the connection monitor, registers
 * a receiver on the handler, triggers a scan and arms a watchdog. The first results broadcast
 * posts a ranging request that keeps recent results and passes them to WifiScanner with the
 * connected BSSID and security type. Once results are delivered, a failure occurs or the watchdog
 * fires, stopWifiScan resets the shared receiverRegistered and scanPending flags so a new scan can
 * start.
 */
package com.naver.gfpsdk.internal

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import androidx.annotation.RequiresPermission
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import androidx.core.content.ContextCompat
import com.naver.ads.NasLogger

internal class WifiRangingScanner(
    private val context: Context,
    private val handler: Handler,
    /**
     * 스캔 결과를 전달하기 위해 사용됩니다.
     */
    @get:VisibleForTesting
    val callback: (List<AccessPoint>) -> Unit
) {
    private val wifiManager = ContextCompat.getSystemService(context, WifiManager::class.java)
    private val rangingSession: WifiConnectionMonitor =
        WifiConnectionMonitor.create(context, handler)

    /**
     * Acts as the in-progress guard: while true, startWifiScan returns false, and stopWifiScan
     * only unregisters and stops the monitor when it is set.
     */
    private var receiverRegistered = false
    /**
     * Makes only the first results broadcast of a scan trigger ranging; it stays true until
     * stopWifiScan clears it.
     */
    private var scanPending = false
    private val scanReceiver: ScanReceiver = ScanReceiver()

    private fun onScanTimeout() {
        NasLogger.w(LOG_TAG, "WiFi scan watchdog fired; forcing reset")
        stopWifiScan()
    }

    /**
     * Kept as one instance so stopWifiScan can cancel exactly this posted runnable with
     * removeCallbacks.
     */
    private val watchdog = Runnable { onScanTimeout() }

    @SuppressLint("MissingPermission")
    fun startWifiScan(): Boolean {
        val wimInstance = wifiManager
        // These early exits return false before any state changes, so nothing needs cleanup.
        if (receiverRegistered ||
            !PermissionChecker.hasWifiPermissions(context) ||
            wimInstance == null ||
            !wimInstance.isScanAvailable()
        ) {
            return false
        }

        // Set before registering so every failure path below can call stopWifiScan and fully undo
        // the start.
        receiverRegistered = true
        rangingSession.start()

        try {
            val intentFilter = IntentFilter().apply {
                addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            }
            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED; older versions
            // use the overload without flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(
                    scanReceiver,
                    intentFilter,
                    null,
                    handler,
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                context.registerReceiver(scanReceiver, intentFilter, null, handler)
            }
            if (!wimInstance.startScan()) {
                // 스캔이 시작되지 않으면 SCAN_RESULTS_AVAILABLE_ACTION 이 오지 않으므로
                // 리시버/플래그를 즉시 정리하지 않으면 이후 모든 스캔이 차단된다.
                NasLogger.w(LOG_TAG, "WifiManager.startScan returned false; aborting scan")
                stopWifiScan()
                return false
            }
            // Armed only after the scan is accepted; if no broadcast leads to a stop within 30
            // seconds, onScanTimeout resets the scanner.
            handler.postDelayed(watchdog, SCAN_WATCHDOG_MILLIS)
            return true
        } catch (e: Exception) {
            NasLogger.w(LOG_TAG, "Failed to scan wifi. ${e.message}")
            stopWifiScan()
        }

        return false
    }

    /**
     * Can be called repeatedly: the watchdog and scanPending are cleared every time, but the
     * monitor stop and unregister run once per successful start.
     */
    fun stopWifiScan() {
        handler.removeCallbacks(watchdog)
        scanPending = false
        if (!receiverRegistered) return
        receiverRegistered = false
        rangingSession.stop()
        try {
            context.unregisterReceiver(scanReceiver)
        } catch (_: Exception) {
            // already unregistered
        }
    }

    private inner class ScanReceiver : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            // Drops broadcasts that arrive after a stop and repeat broadcasts for a scan already
            // being ranged.
            if (intent.action != WifiManager.SCAN_RESULTS_AVAILABLE_ACTION ||
                !receiverRegistered ||
                scanPending
            ) {
                return
            }

            scanPending = true

            // Ranging runs in a later handler turn instead of inside onReceive.
            handler.post {
                requestRangingSafely()
            }
        }

        @SuppressLint("MissingPermission")
        private fun requestRangingSafely() {
            try {
                rangeAccessPoints(
                    connectedBssid = rangingSession.connectedBssid,
                    connectedSecurityType = rangingSession.securityType
                ) { accessPoints ->
                    NasLogger.d(LOG_TAG, "Collected ${accessPoints.size} access points")
                    callback(accessPoints)
                    // Stopping after the callback frees the flags, so the next startWifiScan is
                    // accepted.
                    stopWifiScan()
                }
            } catch (e: Exception) {
                NasLogger.w(LOG_TAG, "Failed to request ranging. ${e.message}")
                stopWifiScan()
            }
        }
    }

    @RequiresPermission(
        allOf = [
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_WIFI_STATE
        ]
    )
    @WorkerThread
    private fun rangeAccessPoints(
        connectedBssid: String?,
        connectedSecurityType: Int,
        callback: (List<AccessPoint>) -> Unit
    ) {
        // Example: with elapsed at 100000 ms, a result stamped 85000000 µs is 15000 ms old and is
        // kept; one stamped 70000000 µs is 30000 ms old and is dropped.
        val elapsed = SystemClock.elapsedRealtime()
        val scanResults = ContextCompat.getSystemService(context, WifiManager::class.java)?.scanResults
            ?.filter {
                // BSSID 가 비어 있는 항목은 제외한다.
                !it.BSSID.isNullOrEmpty() &&
                        // timestamp(마이크로초)를 밀리초로 변환해
                        // elapsedRealtime 기준 20초 이내의 결과만 사용한다.
                        elapsed - it.timestamp / 1000 < RESULT_MAX_AGE_MILLIS
            }

        WifiScanner.getInstance(context, handler)
            .scan(scanResults = scanResults, connectedBssid, connectedSecurityType, callback)
    }

    private companion object {
        val LOG_TAG: String = WifiRangingScanner::class.java.simpleName

        /**
         * 20초 후 스캔 결과 폐기
         */
        const val RESULT_MAX_AGE_MILLIS = 20_000L

        /**
         * SCAN_RESULTS_AVAILABLE_ACTION 이 오지 않는 경우에도 [scanReceiver] 가 해제될 때까지
         * 다음 스캔이 차단되지 않도록 하는 최대 대기 시간.
         */
        const val SCAN_WATCHDOG_MILLIS = 30_000L

        /**
         * Scanning counts as available when WiFi is on or when always-available scanning is
         * enabled.
         */
        private fun WifiManager.isScanAvailable() = isWifiEnabled || isScanAlwaysAvailable
    }
}
