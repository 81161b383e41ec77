package com.example.ar_goto

import android.location.Location

/** Keeps the latest position for whoever reads it. */
object ARLocationManager {
    @Volatile
    var lastLocation: Location? = null
        private set

    fun updateLocation(location: Location) {
        lastLocation = location
    }
}
