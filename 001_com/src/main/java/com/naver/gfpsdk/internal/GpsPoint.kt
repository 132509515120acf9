/*
 * Holds one location sample and converts it to and from JSON. fromLocation copies fields from an
 * Android Location, toJson writes them under the companion's key constants, and fromJson reads
 * them back with the same keys, so writing and reading must keep using the same constants. The two
 * optional fields are left out of the JSON when null and come back as null when absent.
 */
package com.naver.gfpsdk.internal

import android.location.Location
import android.os.Build
import org.json.JSONObject

/**
 * 단일 GPS 샘플입니다.
 *
 * @property verticalAccuracy 수직 정확도 (위치 정보에서는 API 26+에서만 값이 있음)
 */
internal data class GpsPoint(
    val provider: String,
    val ts: Long,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val altitude: Double,
    val verticalAccuracy: Float? = null,
    val eventReceiveTs: Long? = null,
) {
    /**
     * Accuracy is widened to Double so it is stored as a JSON double. Null optional fields are
     * skipped entirely rather than written as JSON null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put(KEY_PROVIDER, provider)
        put(TS_KEY, ts)
        put(LATITUDE_KEY, latitude)
        put(LONGITUDE_KEY, longitude)
        put(ACCURACY_KEY, accuracy.toDouble())
        put(ALTITUDE_KEY, altitude)
        verticalAccuracy?.let { put(VERTICAL_ACCURACY_KEY, it.toDouble()) }
        eventReceiveTs?.let { put(EVENT_RECEIVE_TS_KEY, it) }
    }

    companion object {
        const val KEY_PROVIDER = "provider"
        const val TS_KEY = "ts"
        const val LATITUDE_KEY = "latitude"
        const val LONGITUDE_KEY = "longitude"
        const val ACCURACY_KEY = "accuracy"
        const val ALTITUDE_KEY = "altitude"
        const val VERTICAL_ACCURACY_KEY = "verticalAccuracy"
        const val EVENT_RECEIVE_TS_KEY = "eventReceiveTs"

        /**
         * A null provider becomes an empty string. Below API 26 verticalAccuracy stays null
         * because verticalAccuracyMeters is not available there.
         */
        fun fromLocation(location: Location, eventReceiveTs: Long? = null): GpsPoint =
            GpsPoint(
                provider = location.provider.orEmpty(),
                ts = location.time,
                latitude = location.latitude,
                longitude = location.longitude,
                accuracy = location.accuracy,
                altitude = location.altitude,
                verticalAccuracy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    location.verticalAccuracyMeters
                } else {
                    null
                },
                eventReceiveTs = eventReceiveTs,
            )

        /**
         * Missing numeric keys do not cause failure: optDouble yields NaN and optLong yields 0.
         * For example, a missing latitude becomes NaN and a missing ts becomes 0. Any exception
         * thrown while building the point gives null instead of propagating.
         */
        fun fromJson(jsonObject: JSONObject): GpsPoint? = runCatching {
            GpsPoint(
                provider = jsonObject.optString(KEY_PROVIDER, ""),
                ts = jsonObject.optLong(TS_KEY),
                latitude = jsonObject.optDouble(LATITUDE_KEY),
                longitude = jsonObject.optDouble(LONGITUDE_KEY),
                accuracy = jsonObject.optDouble(ACCURACY_KEY).toFloat(),
                altitude = jsonObject.optDouble(ALTITUDE_KEY),
                verticalAccuracy = jsonObject.optDouble(VERTICAL_ACCURACY_KEY).takeIf { !it.isNaN() }?.toFloat(),
                eventReceiveTs = if (jsonObject.has(EVENT_RECEIVE_TS_KEY)) {
                    // has() is checked first because optLong returns 0 for a missing key, which
                    // could not be told apart from a real timestamp of 0.
                    jsonObject.optLong(EVENT_RECEIVE_TS_KEY)
                } else {
                    null
                },
            )
        }.getOrNull()
    }
}
