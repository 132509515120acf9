/*
 * Tracks the BSSID and security type of the connected Wi-Fi network while started. create picks a
 * subclass by API level: network callbacks from API 29 up, a connectivity broadcast receiver
 * below. Each subclass hands its WifiInfo, or null, to updateWifiInfo on the given Handler's
 * thread. The running flag makes start and stop idempotent and makes updates ignored while
 * stopped.
 */
package com.naver.gfpsdk.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import com.naver.ads.NasLogger

internal sealed class WifiConnectionMonitor {

    /**
     * Guards duplicate start and stop calls and gates updateWifiInfo, so late callbacks after stop
     * change nothing.
     */
    var running = false
        private set

    /**
     * Null when no Wi-Fi info is known, after a lost network and after stop.
     */
    var connectedBssid: String? = null
        private set

    /**
     * Stays UNKNOWN_VALUE below API 31, where currentSecurityType does not exist, and whenever no
     * WifiInfo is given.
     */
    var securityType = UNKNOWN_VALUE
        private set

    fun start() {
        if (running) {
            return
        }
        running = true
        startListening()
    }

    fun stop() {
        if (!running) {
            return
        }
        // Clearing must come before running turns false, because updateWifiInfo returns early when
        // not running and would otherwise leave a stale BSSID.
        updateWifiInfo(null)
        running = false
        stopListening()
    }

    abstract fun startListening()

    abstract fun stopListening()

    fun updateWifiInfo(wifiInfo: WifiInfo?) {
        if (!running) {
            return
        }
        connectedBssid = wifiInfo?.bssid
        securityType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && wifiInfo != null) {
            wifiInfo.currentSecurityType
        } else {
            UNKNOWN_VALUE
        }
        NasLogger.d(LOG_TAG, "Connected WiFi: $connectedBssid(security: $securityType)")
    }

    companion object {

        private val LOG_TAG = WifiConnectionMonitor::class.java.simpleName
        const val UNKNOWN_VALUE = -1

        /**
         * Checks run from newest to oldest, so API 31+ gets Api31NetworkMonitor, 29 and 30 get
         * Api29NetworkMonitor, and older versions get the broadcast receiver.
         */
        fun create(context: Context, handler: Handler): WifiConnectionMonitor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Api31NetworkMonitor(context, handler)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Api29NetworkMonitor(context, handler)
        } else {
            WifiBroadcastMonitor(context, handler)
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    abstract class NetworkCallbackMonitor(
        context: Context,
        private val handler: Handler,
    ) : WifiConnectionMonitor() {

        /**
         * This may be null, and every call on it is then skipped through the safe call.
         */
        private val connectivityManager =
            ContextCompat.getSystemService(context, ConnectivityManager::class.java)
        private val wifiRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()

        /**
         * The same callback instance is registered and unregistered, so it must not change between
         * start and stop.
         */
        abstract val networkCallback: ConnectivityManager.NetworkCallback

        override fun startListening() {
            try {
                // Passing the handler delivers callbacks on its thread, not on the main thread by
                // default.
                connectivityManager?.registerNetworkCallback(
                    wifiRequest,
                    networkCallback,
                    handler,
                )
            } catch (e: Exception) {
                // Registration failures are ignored.
            }
        }

        override fun stopListening() {
            try {
                connectivityManager?.unregisterNetworkCallback(networkCallback)
            } catch (e: Exception) {
                // Unregistration failures are ignored.
            }
        }

        fun updateFromCapabilities(networkCapabilities: NetworkCapabilities) {
            val transportInfo = networkCapabilities.transportInfo
            // A null or non-Wi-Fi transport info is passed as null, which clears the stored state.
            val wifiInfo = transportInfo as? WifiInfo
            updateWifiInfo(wifiInfo)
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    class Api31NetworkMonitor(
        context: Context,
        handler: Handler,
    ) : NetworkCallbackMonitor(context, handler) {

        /**
         * On API 31+, this flag asks that location-sensitive fields such as the BSSID be included
         * in the WifiInfo; without it they come back redacted.
         */
        override val networkCallback = object : ConnectivityManager.NetworkCallback(
            ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO,
        ) {
            override fun onLost(network: Network) {
                // Losing the matched Wi-Fi network clears the BSSID and security type.
                updateWifiInfo(null)
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities,
            ) {
                updateFromCapabilities(networkCapabilities)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    class Api29NetworkMonitor(
        context: Context,
        handler: Handler,
    ) : NetworkCallbackMonitor(context, handler) {

        override val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                updateWifiInfo(null)
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities,
            ) {
                updateFromCapabilities(networkCapabilities)
            }
        }
    }

    /**
     * Used below API 29, where it reads the connection info from WifiManager on each network state
     * broadcast.
     */
    class WifiBroadcastMonitor(
        private val context: Context,
        private val handler: Handler,
    ) : WifiConnectionMonitor() {

        private val wifiManager = ContextCompat.getSystemService(context, WifiManager::class.java)
        private val wifiStateFilter = IntentFilter().apply {
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        }
        private val stateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION != intent.action) {
                    return
                }
                // Reads the current connection from WifiManager instead of the intent; a null
                // manager yields null and clears the state.
                val wifiInfo = wifiManager?.connectionInfo
                updateWifiInfo(wifiInfo)
            }
        }

        override fun startListening() {
            try {
                // From API 33 a receiver registered at runtime must declare whether it is
                // exported, and RECEIVER_NOT_EXPORTED still receives system broadcasts such as
                // this one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(
                        stateReceiver,
                        wifiStateFilter,
                        null,
                        handler,
                        Context.RECEIVER_NOT_EXPORTED,
                    )
                } else {
                    context.registerReceiver(stateReceiver, wifiStateFilter, null, handler)
                }
            } catch (e: Exception) {
                // Registration failures are ignored.
            }
        }

        override fun stopListening() {
            try {
                // Unregistering a receiver that failed to register throws, and that exception is
                // swallowed here.
                context.unregisterReceiver(stateReceiver)
            } catch (e: Exception) {
                // Unregistration failures are ignored.
            }
        }
    }
}
