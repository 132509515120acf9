// Stand-in for the base library's NetworkType (com.naver.ads.inspector.deviceevent): written from the callers in this project.
package com.naver.ads.inspector.deviceevent

/**
 * The kinds of network NetworkTypeChangeDetector tells apart, with the OpenRTB connection type
 * number (0 unknown, 1 ethernet, 2 wifi, 3 cellular of unknown generation).
 */
enum class NetworkType(
    val detailedName: String,
    val categorizedName: String,
    private val ortbTypeNumber: Int,
) {
    NETWORK_TYPE_OFFLINE("Offline", "offline", 0),
    NETWORK_TYPE_UNKNOWN("Unknown", "unknown", 0),
    NETWORK_TYPE_ETHERNET("Ethernet", "ethernet", 1),
    NETWORK_TYPE_WIFI("Wi-Fi", "wifi", 2),
    NETWORK_TYPE_CELLULAR("Cellular", "cellular", 3);

    fun getOrtbTypeNumber(): Int = ortbTypeNumber
}
