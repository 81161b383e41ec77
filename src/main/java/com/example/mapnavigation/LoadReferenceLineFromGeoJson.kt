/*
 * Adds newly parsed lines and polygons to the existing reference lists, keeping earlier items.
 * Each state gets a new concatenated list rather than an in-place change, so Compose observes the
 * update.
 */
package com.example.mapnavigation

import androidx.compose.runtime.MutableState

internal class LoadReferenceLineFromGeoJson(
    private val newLines: List<StyledPolyline>,
    private val newPolygons: List<StyledPolygon>,
    private val referenceLines: MutableState<List<StyledPolyline>>,
    private val referencePolygons: MutableState<List<StyledPolygon>>
) {
    fun update() {
        referenceLines.value = referenceLines.value + newLines
        referencePolygons.value = referencePolygons.value + newPolygons
    }
}
