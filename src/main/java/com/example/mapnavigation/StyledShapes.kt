package com.example.mapnavigation

import org.mapsforge.core.model.LatLong

/** Colours are ARGB Ints, widths are in pixels. */
data class StyledPolyline(val points: List<LatLong>, val strokeColor: Int, val strokeWidth: Float)

data class StyledPolygon(val points: List<LatLong>, val fillColor: Int, val strokeColor: Int, val strokeWidth: Float)
