// Stand-in for the base library's NetworkTypeChangeDetector (com.naver.ads.network): written from the callers in this project.
package com.naver.ads.network

import android.content.Context
import android.net.ConnectivityManager
import com.naver.ads.Nas
import com.naver.ads.inspector.deviceevent.NetworkType

/** The current network type, from the ConnectivityManager. */
object NetworkTypeChangeDetector {

    /** UNKNOWN before Nas is initialized or when the type cannot be read. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getNetworkType(): NetworkType {
        val context = Nas.getApplicationContextOrNull() ?: return NetworkType.NETWORK_TYPE_UNKNOWN
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return NetworkType.NETWORK_TYPE_UNKNOWN
        val info = try {
            connectivityManager.activeNetworkInfo
        } catch (e: SecurityException) {
            return NetworkType.NETWORK_TYPE_UNKNOWN
        }
        if (info == null || !info.isConnected) return NetworkType.NETWORK_TYPE_OFFLINE
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI -> NetworkType.NETWORK_TYPE_WIFI
            ConnectivityManager.TYPE_ETHERNET -> NetworkType.NETWORK_TYPE_ETHERNET
            ConnectivityManager.TYPE_MOBILE -> NetworkType.NETWORK_TYPE_CELLULAR
            else -> NetworkType.NETWORK_TYPE_UNKNOWN
        }
    }
}
