/*
 * Records one Wi-Fi access point observation and converts it to and from a JSONObject. It is built
 * either from a plain scan result or from a Wi-Fi RTT ranging result. Both factories use
 * calculateTimestamp to turn the scan's boot-relative time into wall-clock milliseconds. They
 * attach the connection security type only to the entry whose BSSID matches the connected one.
 * toJson omits null fields and fromJson restores a missing key as null, so absent and present
 * values survive a round trip.
 */
package com.naver.gfpsdk.internal

import android.net.wifi.ScanResult
import android.net.wifi.rtt.RangingResult
import android.os.Build
import androidx.annotation.RequiresApi
import org.json.JSONObject

/**
 * ts is the derived observation time and eventReceiveTs the scanTimeMillis given to the factory;
 * is80211mc, the distances and the coordinates stay null for entries made by fromScanResult.
 */
internal data class AccessPoint(
    val ts: Long,
    val bssid: String,
    val ssid: String,
    val frequency: Int,
    val rssi: Int,
    val is80211mc: Boolean? = null,
    val distanceMm: Int? = null,
    val distanceMmStddev: Int? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val connectedSecurityType: Int? = null,
    val eventReceiveTs: Long? = null,
) {
    /**
     * Required fields are always written, while each nullable field is written only when non-null,
     * so a missing key is what fromJson reads back as null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put(KEY_TS, ts)
        put(KEY_BSSID, bssid)
        put(KEY_SSID, ssid)
        put(KEY_FREQUENCY, frequency)
        put(KEY_RSSI, rssi)
        is80211mc?.let { put(KEY_IS_80211MC, it) }
        distanceMm?.let { put(KEY_DISTANCE_MM, it) }
        distanceMmStddev?.let { put(KEY_DISTANCE_MM_STDDEV, it) }
        latitude?.let { put(KEY_LATITUDE, it) }
        longitude?.let { put(KEY_LONGITUDE, it) }
        connectedSecurityType?.let { put(KEY_CONNECTED_SECURITY_TYPE, it) }
        eventReceiveTs?.let { put(KEY_EVENT_RECEIVE_TS, it) }
    }

    companion object {
        const val KEY_TS = "ts"
        const val KEY_BSSID = "bssid"
        const val KEY_SSID = "ssid"
        const val KEY_FREQUENCY = "frequency"
        const val KEY_RSSI = "rssi"
        const val KEY_IS_80211MC = "is80211mc"
        const val KEY_DISTANCE_MM = "distanceMm"
        const val KEY_DISTANCE_MM_STDDEV = "distanceMmStddev"
        const val KEY_LATITUDE = "latitude"
        const val KEY_LONGITUDE = "longitude"
        const val KEY_CONNECTED_SECURITY_TYPE = "connectedSecurityType"
        const val KEY_EVENT_RECEIVE_TS = "eventReceiveTs"

        /**
         * Missing required keys fall back to 0 or an empty string instead of failing. Optional
         * ints, longs and booleans are checked with has(), while coordinates rely on optDouble
         * returning NaN for a missing key. Any exception while building yields null.
         */
        fun fromJson(jsonObject: JSONObject): AccessPoint? {
            return runCatching {
                AccessPoint(
                    ts = jsonObject.optLong(KEY_TS),
                    bssid = jsonObject.optString(KEY_BSSID, ""),
                    ssid = jsonObject.optString(KEY_SSID, ""),
                    frequency = jsonObject.optInt(KEY_FREQUENCY),
                    rssi = jsonObject.optInt(KEY_RSSI),
                    is80211mc = jsonObject.takeIf { it.has(KEY_IS_80211MC) }?.optBoolean(KEY_IS_80211MC),
                    distanceMm = jsonObject.takeIf { it.has(KEY_DISTANCE_MM) }?.optInt(KEY_DISTANCE_MM),
                    distanceMmStddev = jsonObject
                        .takeIf { it.has(KEY_DISTANCE_MM_STDDEV) }
                        ?.optInt(KEY_DISTANCE_MM_STDDEV),
                    latitude = jsonObject.optDouble(KEY_LATITUDE).takeUnless { it.isNaN() },
                    longitude = jsonObject.optDouble(KEY_LONGITUDE).takeUnless { it.isNaN() },
                    connectedSecurityType = jsonObject
                        .takeIf { it.has(KEY_CONNECTED_SECURITY_TYPE) }
                        ?.optInt(KEY_CONNECTED_SECURITY_TYPE),
                    eventReceiveTs = jsonObject
                        .takeIf { it.has(KEY_EVENT_RECEIVE_TS) }
                        ?.optLong(KEY_EVENT_RECEIVE_TS)
                )
            }.getOrNull()
        }

        /**
         * ScanResult.timestamp is microseconds since boot, so dividing by 1000 gives milliseconds
         * since boot. scanTimeMillis minus elapsedRealtimeMillis is the wall-clock boot time when
         * both are read together. Example: 1_000_000 - 400_000 + 350_000_000 / 1000 = 950_000.
         */
        fun calculateTimestamp(
            scanResult: ScanResult,
            scanTimeMillis: Long,
            elapsedRealtimeMillis: Long
        ) = scanTimeMillis - elapsedRealtimeMillis + scanResult.timestamp / 1000

        fun fromScanResult(
            scanResult: ScanResult,
            connectedBssid: String?,
            connectedSecurityType: Int,
            scanTimeMillis: Long,
            elapsedRealtimeMillis: Long,
        ): AccessPoint {
            // A null BSSID becomes an empty string, which never equals a null connectedBssid, so
            // that entry gets no security type.
            val bssid = scanResult.BSSID ?: ""
            return AccessPoint(
                bssid = bssid,
                ts = calculateTimestamp(scanResult, scanTimeMillis, elapsedRealtimeMillis),
                ssid = scanResult.SSID ?: "",
                frequency = scanResult.frequency,
                rssi = scanResult.level,
                connectedSecurityType = if (bssid == connectedBssid) connectedSecurityType else null,
                eventReceiveTs = scanTimeMillis
            )
        }

        /**
         * rssi, distances, coordinates and the 802.11mc flag come from the ranging result, the
         * rest from the scan result. The ranging getters throw unless the result's status is
         * success, so only successful results should be passed in.
         */
        @RequiresApi(Build.VERSION_CODES.P)
        fun fromRangingResult(
            scanResult: ScanResult,
            rangingResult: RangingResult,
            connectedBssid: String?,
            connectedSecurityType: Int,
            scanTimeMillis: Long,
            elapsedRealtimeMillis: Long,
        ): AccessPoint {
            val bssid = scanResult.BSSID ?: ""
            // Responder location is read once and kept as a (latitude, longitude) pair
            val location = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // unverifiedResponderLocation needs API 29 and is null when the responder gives no
                // location, leaving both coordinates null.
                rangingResult.unverifiedResponderLocation?.let { it.latitude to it.longitude }
            } else {
                null
            }
            return AccessPoint(
                bssid = bssid,
                ts = calculateTimestamp(scanResult, scanTimeMillis, elapsedRealtimeMillis),
                ssid = scanResult.SSID ?: "",
                frequency = scanResult.frequency,
                rssi = rangingResult.rssi,
                is80211mc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // is80211mcMeasurement needs API 31; older devices store false rather than
                    // null, so ranged entries always carry this key.
                    rangingResult.is80211mcMeasurement
                } else {
                    false
                },
                distanceMm = rangingResult.distanceMm,
                distanceMmStddev = rangingResult.distanceStdDevMm,
                latitude = location?.first,
                longitude = location?.second,
                connectedSecurityType = if (bssid == connectedBssid) connectedSecurityType else null,
                eventReceiveTs = scanTimeMillis
            )
        }
    }
}
