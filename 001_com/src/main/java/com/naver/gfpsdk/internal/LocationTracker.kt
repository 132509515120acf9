/*
 * Delivers periodic device locations to a single callback on a given looper, choosing between two
 * backends when the tracker is created. create picks the fused-provider tracker when the Play
 * Services location class loads and Play Services reports success on the device, and the raw GPS
 * tracker otherwise. Each tracker keeps a running flag: start registers for updates once and only
 * with location permission, stop unregisters, and the listeners drop results that arrive after
 * stop. requestLastLocation answers once through its own callback, with null when permission, the
 * service or the lookup fails.
 */
package com.naver.gfpsdk.internal

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.naver.ads.NasLogger

internal abstract class LocationTracker {
    abstract fun start(): Boolean
    abstract fun stop()
    abstract fun requestLastLocation(onResult: (Location?) -> Unit)

    private class FusedLocationTracker(
        private val context: Context,
        private val intervalMillis: Long,
        private val looper: Looper,
        private val callback: (Location?) -> Unit,
    ) : LocationTracker() {

        private val fusedClient: FusedLocationProviderClient by lazy {
            LocationServices.getFusedLocationProviderClient(context)
        }
        // True from a passed start guard until stop; the update callback reads it so that results
        // delivered after stop are discarded.
        private var running = false

        private val locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                if (!running) return
                locationResult.lastLocation?.let { location ->
                    NasLogger.d(TAG, "Fused Location received: accuracy=${location.accuracy}m")
                    callback(location)
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun start(): Boolean {
            if (running) return true
            if (!PermissionChecker.hasAnyLocationPermission(context)) return false
            // Set before the request so that, if the request throws, stop() in the catch block
            // passes its guard and removes the callback.
            running = true
            try {
                // Interval and fastest interval are both set to intervalMillis, so with 60000 the
                // client neither asks for nor accepts updates more often than once a minute.
                val locationRequest = LocationRequest.create().apply {
                    interval = intervalMillis
                    fastestInterval = intervalMillis
                    priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                }
                NasLogger.d(TAG, "FusedLocationTracker.start: priority=BALANCED_POWER interval=$intervalMillis")
                fusedClient.requestLocationUpdates(locationRequest, locationCallback, looper)
                return true
            } catch (e: Exception) {
                NasLogger.w(TAG, "Failed to request location updates. ${e.message}")
                stop()
                return false
            }
        }

        override fun stop() {
            if (!running) return
            running = false
            try {
                // Errors during removal are ignored because the tracker is already marked stopped
                // and its callback drops any further results.
                fusedClient.removeLocationUpdates(locationCallback)
            } catch (_: Exception) {}
        }

        @SuppressLint("MissingPermission")
        override fun requestLastLocation(onResult: (Location?) -> Unit) {
            if (!PermissionChecker.hasAnyLocationPermission(context)) {
                onResult(null)
                return
            }
            // The answer arrives later through the task listeners; the catch only covers
            // exceptions thrown while starting the lookup.
            try {
                fusedClient.lastLocation
                    .addOnSuccessListener { location -> onResult(location) }
                    .addOnFailureListener { onResult(null) }
            } catch (e: Exception) {
                NasLogger.w(TAG, "Failed to get last location. ${e.message}")
                onResult(null)
            }
        }
    }

    private class GpsLocationTracker(
        private val context: Context,
        private val intervalMillis: Long,
        private val looper: Looper,
        private val callback: (Location?) -> Unit,
    ) : LocationTracker() {

        /**
         * Null when the system service cannot be obtained; start then returns false and
         * requestLastLocation answers null.
         */
        private val locationManager: LocationManager? =
            ContextCompat.getSystemService(context, LocationManager::class.java)
        private var running = false

        private val locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (!running) return
                NasLogger.d(TAG, "GPS Location received: accuracy=${location.accuracy}m")
                callback(location)
            }

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }

        @SuppressLint("MissingPermission")
        override fun start(): Boolean {
            if (running) return true
            val manager = locationManager ?: return false
            if (!PermissionChecker.hasAnyLocationPermission(context)) return false
            // Set before registering so that a failed request can be undone by stop() in the catch
            // block.
            running = true
            try {
                val provider = LocationManager.GPS_PROVIDER
                // With GPS disabled the listener is still registered, so updates begin once it
                // is enabled.
                if (!manager.isProviderEnabled(provider)) {
                    NasLogger.d(TAG, "GpsLocationTracker.start: GPS provider is disabled")
                }
                // A minimum distance of 0f means updates are limited by time alone, not by how far
                // the device has moved.
                manager.requestLocationUpdates(
                    provider,
                    intervalMillis,
                    0f,
                    locationListener,
                    looper
                )
                return true
            } catch (e: Exception) {
                NasLogger.w(TAG, "Failed to request location updates. ${e.message}")
                stop()
                return false
            }
        }

        override fun stop() {
            if (!running) return
            running = false
            try {
                locationManager?.removeUpdates(locationListener)
            } catch (_: Exception) {}
        }

        @SuppressLint("MissingPermission")
        override fun requestLastLocation(onResult: (Location?) -> Unit) {
            val manager = locationManager ?: run { onResult(null); return }
            if (!PermissionChecker.hasAnyLocationPermission(context)) {
                onResult(null)
                return
            }
            try {
                val provider = LocationManager.GPS_PROVIDER
                // Unlike the fused tracker, the cached GPS fix is delivered before this method
                // returns; a disabled provider yields null without asking the manager.
                val location = if (manager.isProviderEnabled(provider)) {
                    manager.getLastKnownLocation(provider)
                } else {
                    null
                }
                onResult(location)
            } catch (e: Exception) {
                NasLogger.w(TAG, "Failed to get last location. ${e.message}")
                onResult(null)
            }
        }
    }

    companion object {
        private val TAG = LocationTracker::class.java.simpleName

        private const val LOCATION_SERVICES_CLASS_NAME =
            "com.google.android.gms.location.LocationServices"

        /**
         * Evaluated at most once per process; a ClassNotFoundException means the Play Services
         * location library is absent, so create falls back to GPS.
         */
        private val gmsAvailable: Boolean by lazy {
            try {
                Class.forName(LOCATION_SERVICES_CLASS_NAME)
                true
            } catch (_: ClassNotFoundException) {
                false
            }
        }

        fun isGmsAvailable(): Boolean = gmsAvailable

        fun isPlayServicesAvailable(context: Context): Boolean {
            return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }

        fun create(
            context: Context,
            intervalMillis: Long,
            looper: Looper,
            callback: (Location?) -> Unit,
        ): LocationTracker {
            // Both checks must pass; && skips the device check when the library class cannot be
            // loaded.
            return if (isGmsAvailable() && isPlayServicesAvailable(context)) {
                NasLogger.d(TAG, "LocationTracker.create: using FusedLocationTracker (GMS)")
                FusedLocationTracker(context, intervalMillis, looper, callback)
            } else {
                NasLogger.d(TAG, "LocationTracker.create: using GpsLocationTracker (raw)")
                GpsLocationTracker(context, intervalMillis, looper, callback)
            }
        }
    }
}
