/*
 * Holds one named map point with its Location and icon index.
 */
package com.example.mapnavigation

import android.location.Location

data class PoiPoint(val name: String, val location: Location, val iconIndex: Int)
