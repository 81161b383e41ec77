/*
 * Drives MainActivity under Robolectric with the TestSupport helpers and checks what reaches the
 * mapsforge layers: the follow view and its circles after a fix, the recorded track, the compass
 * bearing from the rotation sensor, and destination guidance along with exploring by drag.
 */
package com.example.mapnavigation

import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.layer.overlay.Circle
import org.mapsforge.map.layer.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Track and guidance lines are told apart only by paint colour and stroke width, so this
     * filter is how each test finds its line.
     */
    private fun MainActivity.polylines(color: Int, width: Float) = mapView().layerManager.layers
        .filterIsInstance<Polyline>().filter { it.paintStroke.color == color && it.paintStroke.strokeWidth == width }

    @Test
    fun fixMovesCursorAndFirstFixCentresMap() {
        val activity = startMainActivity()
        // As the callback test shows, offset works in metres, so the user is drawn 10 m east of
        // the fix. The expected pixel below applies the same offset.
        activity.state.mapOffsetX.value = 10f
        // mapsforge's fromPixels reads the last drawn frame: the follow logic puts the user back in
        // place once the first fix's zoom is drawn, and the rings once that position is drawn.
        repeat(3) { activity.feedFix(37.5, 127.0) }
        val mapView = activity.mapView()
        // The first fix sets zoom level 17.
        assertEquals(17, mapView.model.mapViewPosition.zoomLevel.toInt())
        val projection = mapView.mapViewProjection
        val user = projection.toPixels(offset(LatLong(37.5, 127.0), 10f, 0f))
        // Following keeps the user at the horizontal centre and 70% of the way down the view,
        // within 2 px.
        assertEquals(mapView.width / 2.0, user.x, 2.0)
        assertEquals(mapView.height * 0.7, user.y, 2.0)
        // Three circles are expected, each centred 20 px left of and 16 px above the user pixel.
        val rings = mapView.layerManager.layers.filterIsInstance<Circle>()
        assertEquals(3, rings.size)
        rings.forEach {
            val ring = projection.toPixels(it.position)
            assertEquals(user.x - 20, ring.x, 1.0)
            assertEquals(user.y - 16, ring.y, 1.0)
        }
    }

    @Test
    fun recordingGrowsTheRedTrack() {
        val activity = startMainActivity()
        // The interval is in seconds. The 250 ms sleep below is longer than 0.2 s, so the second
        // fix is recorded too.
        activity.state.recordingInterval.value = 0.2f
        activity.tap("기록 시작")
        activity.feedFix(37.5, 127.0)
        Thread.sleep(250)
        activity.feedFix(37.5001, 127.0001)
        // The track is the only red 12 px line. single() also fails if the track were drawn twice.
        val track = activity.polylines(Color.RED, 12f).single()
        assertEquals(2, track.latLongs.size)
        assertEquals(37.5001, track.latLongs[1].latitude, 1e-9)
    }

    @Test
    fun rotationVectorReachesCompass() {
        val activity = startMainActivity()
        val sensorManager = activity.getSystemService(SensorManager::class.java)!!
        // An event for a turn of -90° must show as 270: the bearing is wrapped into 0..360.
        val event = rotationEvent(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!!, -90.0)
        shadowOf(sensorManager).sendSensorEventToListeners(event)
        assertEquals(270f, activity.state.phoneBearing.value, 0.5f)
    }

    @Test
    fun destinationShowsGuidanceAndExploreReportsCentre() {
        val activity = startMainActivity()
        val poi = PoiPoint("창고", Location("project").apply { latitude = 37.501; longitude = 127.001 }, 1)
        activity.state.poiList.value = listOf(poi)
        activity.feedFix(37.5, 127.0)
        // The destination button opens a list of POIs, and tapping a name selects that POI.
        activity.tap("목적지: 없음")
        activity.tap("창고")
        assertEquals(poi, activity.state.destination.value)
        // Guidance is one cyan 5 px line from the current fix to the destination.
        val guidance = activity.polylines(Color.CYAN, 5f).single()
        assertTrue(guidance.isVisible)
        assertEquals(listOf(LatLong(37.5, 127.0), LatLong(37.501, 127.001)), guidance.latLongs)

        // In explore mode a 60 px drag moves the map centre and fills mapCenter.
        activity.tap("탐색")
        val before = activity.mapView().model.mapViewPosition.center
        activity.drag(160f to 300f, 180f to 320f, 200f to 340f, 220f to 360f)
        assertNotNull(activity.state.mapCenter.value)
        assertTrue(abs(activity.mapView().model.mapViewPosition.center.latitude - before.latitude) > 1e-6)
    }
}
