/*
 * Parses GeoJSON text with Gson into styled polylines and polygons for the map. The root decides
 * the path: a FeatureCollection or Feature goes through addFeature, which passes each geometry and
 * its properties to addGeometry. Any other object is read as one bare geometry with default
 * styling.
 */
package com.example.mapnavigation

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.mapsforge.core.model.LatLong

// The defaults of the common GeoJSON styling convention.
private const val DEFAULT_COLOR = "#555555"
private const val DEFAULT_STROKE_WIDTH = 2f
private const val DEFAULT_FILL_OPACITY = 0.6f

/**
 * The lines and polygon outer rings of a FeatureCollection, Feature or bare geometry, styled from
 * each feature's `stroke`, `stroke-width`, `fill` and `fill-opacity`. Anything else throws.
 */
internal fun parseGeoJson(text: String): Pair<List<StyledPolyline>, List<StyledPolygon>> {
    val lines = mutableListOf<StyledPolyline>()
    val polygons = mutableListOf<StyledPolygon>()

    // GeoJSON positions are [longitude, latitude, ...], so index 1 becomes the latitude and any
    // third value such as altitude is ignored.
    fun ring(coordinates: JsonElement) = coordinates.asJsonArray.map { LatLong(it.asJsonArray[1].asDouble, it.asJsonArray[0].asDouble) }

    fun addGeometry(geometry: JsonObject, properties: JsonObject?) {
        fun property(name: String) = properties?.get(name)?.takeUnless { it.isJsonNull }
        val stroke = android.graphics.Color.parseColor(property("stroke")?.asString ?: DEFAULT_COLOR)
        val strokeWidth = property("stroke-width")?.asFloat ?: DEFAULT_STROKE_WIDTH
        // The opacity becomes the alpha byte. The default 0.6 gives 153, so the default fill is
        // 0x99555555.
        val fillAlpha = ((property("fill-opacity")?.asFloat ?: DEFAULT_FILL_OPACITY) * 255).toInt() shl 24
        val fill = (android.graphics.Color.parseColor(property("fill")?.asString ?: DEFAULT_COLOR) and 0xFFFFFF) or fillAlpha
        val coordinates = geometry.get("coordinates")
        // A missing type is null here and throws, as does GeometryCollection. Styling is parsed
        // before this, so a bad colour string throws even for a Point.
        when (val type = geometry.get("type")?.asString) {
            "LineString" -> lines += StyledPolyline(ring(coordinates), stroke, strokeWidth)
            "MultiLineString" -> coordinates.asJsonArray.forEach { lines += StyledPolyline(ring(it), stroke, strokeWidth) }
            "Polygon" -> polygons += StyledPolygon(ring(coordinates.asJsonArray[0]), fill, stroke, strokeWidth)
            "MultiPolygon" -> coordinates.asJsonArray.forEach {
                polygons += StyledPolygon(ring(it.asJsonArray[0]), fill, stroke, strokeWidth)
            }
            "Point", "MultiPoint" -> {}
            else -> throw IllegalArgumentException("GeoJSON 형식이 아닙니다 (type: $type)")
        }
    }

    fun addFeature(feature: JsonObject) {
        val geometry = feature.get("geometry")
        // A null geometry skips the feature, and properties that are not an object are treated as
        // absent.
        if (geometry != null && !geometry.isJsonNull) {
            addGeometry(geometry.asJsonObject, feature.get("properties")?.takeIf { it.isJsonObject }?.asJsonObject)
        }
    }

    val root = JsonParser.parseString(text)
    if (!root.isJsonObject) throw IllegalArgumentException("GeoJSON 형식이 아닙니다")
    val rootObject = root.asJsonObject
    when (rootObject.get("type")?.asString) {
        "FeatureCollection" -> rootObject.getAsJsonArray("features").forEach { addFeature(it.asJsonObject) }
        "Feature" -> addFeature(rootObject)
        else -> addGeometry(rootObject, null)
    }
    return lines to polygons
}
