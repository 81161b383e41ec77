/*
 * Loads project, GeoJSON and DXF files through the real picker flow and checks the mapsforge
 * layers and toasts that follow. Each file goes through open: the text is written to a temp file,
 * the button is tapped, the picker is answered, and settle runs until done holds, which by default
 * means until any toast appears. Shapes are found by paint colour and width. Some checks depend on
 * layer order, such as the tile layer being first and the order of the DXF lines.
 */
package com.example.mapnavigation

import android.graphics.Color
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.overlay.Polygon
import org.mapsforge.map.layer.overlay.Polyline
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class OpenFilesTest {
    /**
     * The controller is kept so that one test can drive the lifecycle to destroy. Field
     * initialisers run for each test, so each test gets a new activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity = startMainActivity(controller)
    /**
     * Reads the layers again on every use and copies them into a list, so one count is not
     * affected by later changes.
     */
    private val layers get() = activity.mapView().layerManager.layers.toList()

    /**
     * The default wait, for any toast, suits the error cases. Success cases pass a condition on
     * layers or state instead.
     */
    private fun open(button: String, text: String, done: () -> Boolean = { ShadowToast.getLatestToast() != null }) {
        val file = File.createTempFile("picked", ".txt").apply { writeText(text) }
        activity.tap(button)
        activity.answerPicker(file)
        activity.settle(done = done)
    }

    /**
     * Turns a test resource into a file Uri. It throws if the resource is missing.
     */
    private fun resource(name: String) = Uri.fromFile(File(javaClass.getResource("/$name")!!.toURI()))

    /**
     * A project with map offsets 10 and -5, two POIs, a two-point previous track, a map file and a
     * theme file, and the given map type.
     */
    private fun project(mapType: String) = """{"projectName": "현장", "mapOffsetX": 10, "mapOffsetY": -5,
        "pois": [{"name": "A", "latitude": 37.5, "longitude": 127.0, "iconIndex": 1},
                 {"name": "B", "latitude": 37.501, "longitude": 127.001, "iconIndex": 2}],
        "previousTrack": [{"latitude": 37.5, "longitude": 127.0}, {"latitude": 37.502, "longitude": 127.002}],
        "mapUri": "${resource("test.map")}", "themeUri": "${resource("theme.xml")}", "mapType": "$mapType"}"""

    @Test
    fun projectShowsMapPoisAndPreviousTrack() {
        // Waits until a tile renderer layer sits at the bottom of the layer list.
        open("프로젝트 열기", project("BASE")) { layers.firstOrNull() is TileRendererLayer }
        assertEquals(1, layers.count { it is TileRendererLayer })
        listOf(LatLong(37.5, 127.0), LatLong(37.501, 127.001)).forEach { poi ->
            assertEquals(2, layers.count { it is Marker && it.latLong == offset(poi, 10f, -5f) })
        }
        // The previous track is the one blue line, with every point moved by the same offsets.
        val track = layers.filterIsInstance<Polyline>().single { it.paintStroke.color == Color.BLUE }
        assertEquals(listOf(offset(LatLong(37.5, 127.0), 10f, -5f), offset(LatLong(37.502, 127.002), 10f, -5f)), track.latLongs)
    }

    @Test
    fun closingTheScreenReleasesTheMap() {
        open("프로젝트 열기", project("BASE")) { layers.firstOrNull() is TileRendererLayer }
        val mapView = activity.mapView()
        // Once the activity is destroyed, the map view that was shown has no layers left.
        controller.pause().stop().destroy()
        assertEquals(0, mapView.layerManager.layers.size())
    }

    @Test
    fun projectWithOtherMapTypeDrawsNoTiles() {
        // With map type NONE the test waits for the project name, then lets a further 200 ms of
        // real time and one more settle pass, so a late tile layer would still show up.
        open("프로젝트 열기", project("NONE")) { activity.state.projectName.value == "현장" }
        Thread.sleep(200)
        activity.settle()
        assertTrue(layers.none { it is TileRendererLayer })
    }

    @Test
    fun malformedProjectShowsErrorAndKeepsState() {
        // Truncated JSON ends in an error toast and leaves projectName empty.
        open("프로젝트 열기", """{"projectName": "현장", "pois": [""")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("파일을 불러오지 못했습니다"))
        assertEquals("", activity.state.projectName.value)
    }

    @Test
    fun geoJsonAddsStyledShapesEachTimeItIsLoaded() {
        // GeoJSON gives longitude first, so [127.0, 37.5] becomes LatLong(37.5, 127.0). Stroke
        // "#ff0000" with width 4 becomes 0xFFFF0000 at 4 px. The polygon with null properties gets
        // fill 0x99555555 and stroke 0xFF555555, and its closed four-point ring keeps all 4
        // points.
        val geoJson = """{"type": "FeatureCollection", "features": [
            {"type": "Feature", "properties": {"stroke": "#ff0000", "stroke-width": 4},
             "geometry": {"type": "LineString", "coordinates": [[127.0, 37.5], [127.001, 37.501]]}},
            {"type": "Feature", "properties": null,
             "geometry": {"type": "Polygon", "coordinates": [[[127.0, 37.5], [127.001, 37.5], [127.0, 37.501], [127.0, 37.5]]]}}]}"""
        // The file is loaded twice. Pass n waits for n + 1 polygons, so shapes are added rather
        // than replaced, which gives two red lines.
        repeat(2) { n -> open("GeoJSON 불러오기", geoJson) { layers.count { it is Polygon } == n + 1 } }
        val lines = layers.filterIsInstance<Polyline>().filter { it.paintStroke.color == 0xFFFF0000.toInt() && it.paintStroke.strokeWidth == 4f }
        assertEquals(2, lines.size)
        assertEquals(listOf(LatLong(37.5, 127.0), LatLong(37.501, 127.001)), lines[0].latLongs)
        layers.filterIsInstance<Polygon>().forEach {
            assertEquals(0x99555555.toInt(), it.paintFill.color)
            assertEquals(0xFF555555.toInt(), it.paintStroke.color)
            assertEquals(4, it.latLongs.size)
        }
    }

    @Test
    fun notGeoJsonShowsErrorAndAddsNothing() {
        // Plain text is not JSON, so it gives the error toast and adds no reference lines.
        open("GeoJSON 불러오기", "이것은 GeoJSON이 아닙니다")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("파일을 불러오지 못했습니다"))
        assertTrue(activity.state.referenceLines.value.isEmpty())
    }

    @Test
    fun dxfLinesAndClosedPolylineAreDrawnInWgs84() {
        // A LINE from (200000, 600000) 100 m east; a closed LWPOLYLINE (flag 70 = 1) with three
        // vertices; and an old-style POLYLINE whose two VERTEX records run 100 m north of the
        // origin. The two open shapes become gray lines and the closed one becomes a polygon.
        val dxf = listOf(
            "0", "SECTION", "2", "ENTITIES",
            "0", "LINE", "8", "0", "10", "200000", "20", "600000", "11", "200100", "21", "600000",
            "0", "LWPOLYLINE", "90", "3", "70", "1", "10", "200000", "20", "600000", "10", "200100", "20", "600000", "10", "200000", "20", "600100",
            "0", "POLYLINE", "66", "1", "10", "0", "20", "0", "70", "0",
            "0", "VERTEX", "10", "200000", "20", "600100", "70", "1", "0", "VERTEX", "10", "200100", "20", "600100", "0", "SEQEND",
            "0", "ENDSEC", "0", "EOF"
        ).joinToString("\n")
        open("DXF 불러오기", dxf) { layers.any { it is Polygon } }
        // Takes the first two gray lines in layer order, expecting the LINE first and the POLYLINE
        // second.
        val (line, polyline) = layers.filterIsInstance<Polyline>().filter { it.paintStroke.color == Color.GRAY }
        assertEquals(listOf(2, 2), listOf(line.latLongs.size, polyline.latLongs.size))
        // 100 m north is about 0.0009°, so every POLYLINE point lies above 38.0009.
        assertTrue(polyline.latLongs.all { it.latitude > 38.0009 })
        assertEquals(38.0, line.latLongs[0].latitude, 1e-6)
        assertEquals(127.0, line.latLongs[0].longitude, 1e-6)
        // 100 m east at 38°N is about 0.00114°, so the end longitude lies beyond 127.001.
        assertTrue(line.latLongs[1].longitude > 127.001)
        val polygon = layers.filterIsInstance<Polygon>().single()
        assertEquals(3, polygon.latLongs.size)
        assertTrue(polygon.latLongs[2].latitude > 38.0009)
    }

    @Test
    fun dxfOver30MbShowsSizeAndDrawsNothing() {
        val file = File.createTempFile("large", ".dxf")
        // A sparse file of 31 × 1024 × 1024 bytes, shown in the toast as 31.0MB, is over the 30 MB
        // limit, so it must be refused before anything is parsed or drawn.
        RandomAccessFile(file, "rw").use { it.setLength(31L * 1024 * 1024) }
        activity.tap("DXF 불러오기")
        activity.answerPicker(file)
        activity.settle(done = { ShadowToast.getLatestToast() != null })
        assertTrue(ShadowToast.getTextOfLatestToast().contains("(31.0MB)"))
        assertTrue(activity.state.dxfLines.value.isEmpty() && layers.none { it is Polygon })
    }
}
