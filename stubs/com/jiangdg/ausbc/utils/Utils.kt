// Stand-in of the USB camera library's general helpers (com.jiangdg.ausbc.utils).
package com.jiangdg.ausbc.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build

object Utils {
    /** Turns on the camera's extra log lines. */
    var debugCamera = false

    fun isTargetSdkOverP(ctx: Context): Boolean =
        ctx.applicationInfo.targetSdkVersion > Build.VERSION_CODES.P

    /** The last known GPS location where a location permission is held, else null. */
    fun getGpsLocation(ctx: Context): Location? {
        val permitted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!permitted) return null
        return try {
            ctx.getSystemService(LocationManager::class.java)?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        } catch (e: SecurityException) {
            null
        }
    }
}
