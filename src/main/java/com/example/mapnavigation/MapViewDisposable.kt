package com.example.mapnavigation

import androidx.compose.runtime.DisposableEffectResult
import org.mapsforge.map.android.view.MapView

class MapViewDisposable(private val mapView: MapView, private val observer: MapViewObserver) :
    DisposableEffectResult {
    override fun dispose() {
        // Detaches the observer so position changes stop reaching it after disposal, then
        // destroys the map view with its layers, map file and tile caches.
        mapView.model.mapViewPosition.removeObserver(observer)
        mapView.destroyAll()
    }
}
