package com.example.mapnavigation

import android.location.Location
import org.mapsforge.core.model.LatLong
import kotlin.math.cos

private const val EARTH_RADIUS_M = 6378137.0

/** The position moved [east] and [north] metres. */
fun offset(latLong: LatLong, east: Double, north: Double): LatLong {
    val lat = latLong.latitude + Math.toDegrees(north / EARTH_RADIUS_M)
    val lon = latLong.longitude + Math.toDegrees(east / (EARTH_RADIUS_M * cos(Math.toRadians(latLong.latitude))))
    return LatLong(lat, lon)
}

fun offset(latLong: LatLong, east: Float, north: Float): LatLong = offset(latLong, east.toDouble(), north.toDouble())

/** A copy of [location] moved by the calibration offsets in metres (X east, Y north). */
fun applyCalibration(location: Location, calOffsetX: Float, calOffsetY: Float): Location {
    val moved = offset(LatLong(location.latitude, location.longitude), calOffsetX, calOffsetY)
    return Location(location).apply {
        latitude = moved.latitude
        longitude = moved.longitude
    }
}
