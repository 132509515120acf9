// Stand-in for the base library's VpnDetector (com.naver.ads.network): written from the callers in this project.
package com.naver.ads.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.naver.ads.Nas

object VpnDetector {

    /** True when the active network goes through a VPN; false when unknown. */
    @JvmStatic
    fun isInUseVpn(): Boolean {
        val context = Nas.getApplicationContextOrNull() ?: return false
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        return try {
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        } catch (e: SecurityException) {
            false
        }
    }
}
