package com.example.mapnavigation

import androidx.compose.runtime.MutableState
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.model.common.Observer

/** Mirrors the map's zoom level into currentZoom on every position change. */
class MapViewObserver(private val mapView: MapView, private val currentZoom: MutableState<Int>) : Observer {
    override fun onChange() {
        currentZoom.value = mapView.model.mapViewPosition.zoomLevel.toInt()
    }
}
