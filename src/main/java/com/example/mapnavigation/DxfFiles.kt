/*
 * Reads line and polygon shapes from an ASCII DXF into WGS84, and writes POIs and a track out as
 * an ASCII DXF, both converting with proj4j between WGS84 and a chosen EPSG code. Each call builds
 * its transform once before touching the text. The reader walks code/value line pairs with a small
 * state machine, and the writer emits every pair through one group helper.
 */
package com.example.mapnavigation

import android.location.Location
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransform
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate
import org.mapsforge.core.model.LatLong
import java.io.Reader
import java.io.Writer
import java.util.Locale

/**
 * The largest DXF that MainActivity will read: 30 × 1024 × 1024 = 31,457,280 bytes.
 */
internal const val MAX_DXF_BYTES = 30L * 1024 * 1024
internal const val DEFAULT_DXF_TEXT_HEIGHT = 1.0
private const val WGS84 = "EPSG:4326"

private fun transform(from: String, to: String): CoordinateTransform {
    val crsFactory = CRSFactory()
    return CoordinateTransformFactory().createTransform(crsFactory.createFromName(from), crsFactory.createFromName(to))
}

private fun CoordinateTransform.project(x: Double, y: Double): ProjCoordinate = transform(ProjCoordinate(x, y), ProjCoordinate())

/**
 * The LINEs, LWPOLYLINEs and POLYLINEs (with their VERTEXes) of an ASCII DXF's ENTITIES section, in
 * WGS84. A polyline with flag 70 bit 1 set is a polygon, every other shape a line.
 */
internal fun readDxfShapes(reader: Reader, epsgCode: String): Pair<List<List<LatLong>>, List<List<LatLong>>> {
    val toWgs84 = transform(epsgCode, WGS84)
    val lines = mutableListOf<List<LatLong>>()
    val polygons = mutableListOf<List<LatLong>>()
    var inEntities = false
    var lastValue = ""
    // The entity being read: its type, flags and points (a LINE's end comes as 11/21).
    var type = ""
    var flags = 0
    val xs = mutableListOf<Double>()
    val ys = mutableListOf<Double>()
    var polylineOpen = false

    fun finishPolyline() {
        val points = xs.indices.map { i -> toWgs84.project(xs[i], ys[i]).let { LatLong(it.y, it.x) } }
        // Kotlin's infix and binds tighter than ==, so this tests bit 1: flags 1 or 3 give a
        // polygon, while 0 or 2 give a line.
        if (flags and 1 == 1) polygons += points else lines += points
        polylineOpen = false
    }

    // An entity ends when the next 0 group arrives. A POLYLINE only opens a sequence, and its
    // VERTEX entities keep adding to xs and ys without clearing. The SEQEND, once the next 0 group
    // follows it, turns all the collected vertices into one shape. Other types such as POINT or
    // TEXT fall through, so their points are cleared unused.
    fun finishEntity() {
        when (type) {
            "LINE", "LWPOLYLINE" -> if (xs.isNotEmpty()) finishPolyline()
            "POLYLINE" -> { polylineOpen = true; return }
            "VERTEX" -> return
            "SEQEND" -> if (polylineOpen) finishPolyline()
        }
        xs.clear(); ys.clear()
    }

    // Lines are read two at a time as group code and value. An odd last line is dropped, and a
    // code that is not an integer throws NumberFormatException.
    reader.buffered().lineSequence().chunked(2).forEach { pair ->
        if (pair.size < 2) return@forEach
        val code = pair[0].trim().toInt()
        val value = pair[1].trim()
        when {
            code == 0 && value == "ENDSEC" -> { if (inEntities) finishEntity(); inEntities = false }
            // A section's name is the 2 group right after 0 SECTION, so only the ENTITIES section
            // switches reading on.
            code == 2 && lastValue == "SECTION" -> inEntities = value == "ENTITIES"
            !inEntities -> {}
            code == 0 -> {
                finishEntity()
                type = value
                // VERTEX and SEQEND keep the POLYLINE's flags, which are still needed when SEQEND
                // finishes the shape; for the same reason a VERTEX's own 70 group is skipped.
                if (!(type == "VERTEX" || type == "SEQEND")) flags = 0
            }
            code == 70 && type != "VERTEX" -> flags = value.toInt()
            code == 10 || code == 11 -> if (type != "POLYLINE") xs += value.toDouble()
            code == 20 || code == 21 -> if (type != "POLYLINE") ys += value.toDouble()
        }
        lastValue = value
    }
    return lines to polygons
}

/**
 * An ASCII DXF of each POI as a POINT and a TEXT with its name, and the track as one LWPOLYLINE,
 * projected from WGS84 to [epsgCode]. Colours are written as true colour (group 420).
 */
internal fun writeDxf(
    writer: Writer,
    pois: List<PoiPoint>,
    track: List<Location>,
    epsgCode: String,
    textHeight: Double,
    pointColor: Int,
    textColor: Int,
    trackColor: Int
) {
    val fromWgs84 = transform(WGS84, epsgCode)
    // Doubles get six decimals in Locale.ROOT, so 200000.5 is written as "200000.500000" with a
    // dot on any device locale.
    fun group(code: Int, value: Any) =
        writer.write("$code\n${if (value is Double) "%.6f".format(Locale.ROOT, value) else value}\n")
    fun entity(type: String, color: Int) {
        // Every entity goes on layer "0". The alpha is masked off, so Color.RED 0xFFFF0000 is
        // written as 16711680.
        group(0, type); group(8, "0"); group(420, color and 0xFFFFFF)
    }
    fun point(location: Location) = fromWgs84.project(location.longitude, location.latitude).also {
        group(10, it.x); group(20, it.y)
    }

    group(0, "SECTION"); group(2, "HEADER"); group(9, "\$ACADVER"); group(1, "AC1027"); group(0, "ENDSEC")
    group(0, "SECTION"); group(2, "ENTITIES")
    pois.forEach { poi ->
        entity("POINT", pointColor); point(poi.location); group(30, 0.0)
        entity("TEXT", textColor); point(poi.location); group(30, 0.0); group(40, textHeight); group(1, poi.name)
    }
    if (track.isNotEmpty()) {
        // Group 90 is the vertex count, and 70 = 0 leaves bit 1 clear, so readDxfShapes would read
        // this track back as a line.
        entity("LWPOLYLINE", trackColor); group(90, track.size); group(70, 0)
        track.forEach { point(it) }
    }
    group(0, "ENDSEC"); group(0, "EOF")
    writer.flush()
}
