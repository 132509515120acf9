/*
 * Checks runtime permissions by name through Context.checkSelfPermission. Location needs any one
 * of two permissions, while Wi-Fi needs all three.
 */
package com.naver.gfpsdk.internal

import android.content.Context

internal object PermissionChecker {
    private val LOCATION_PERMISSIONS = arrayOf(
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION",
    )

    private val WIFI_PERMISSIONS = arrayOf(
        "android.permission.CHANGE_WIFI_STATE",
        "android.permission.ACCESS_WIFI_STATE",
        "android.permission.ACCESS_FINE_LOCATION",
    )

    fun hasAnyLocationPermission(context: Context): Boolean {
        return LOCATION_PERMISSIONS.any { permission ->
            isPermissionGranted(context, permission)
        }
    }

    fun hasWifiPermissions(context: Context): Boolean {
        return WIFI_PERMISSIONS.all { permission ->
            isPermissionGranted(context, permission)
        }
    }

    /**
     * An exception thrown by the check counts as not granted.
     */
    fun isPermissionGranted(context: Context, permission: String): Boolean =
        runCatching { context.checkSelfPermission(permission) == 0 }.getOrDefault(false) // PackageManager.PERMISSION_GRANTED = 0
}
