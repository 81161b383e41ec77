/*
 * Calls MainScreenLocationCallback directly with LocationResults and reads the MutableStates it
 * was built from. The tests cover calibration offsets, rejection of poor or zero fixes, the
 * external-receiver flags and the recording interval.
 */
package com.example.mapnavigation

import android.location.Location
import com.example.ar_goto.ARLocationManager
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenLocationCallbackTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with fresh state.
     */
    private val state = MainScreenState()
    private val callback = MainScreenLocationCallback(
        state.lastKnownBearing, state.isBluetoothConnected, state.isNtripConnected,
        state.isCalibrationEnabled, state.calOffsetX, state.calOffsetY, state.currentLocation,
        state.isRecording, state.recordingTrack, state.lastRecordingTime, state.recordingInterval
    )

    private fun fix(latitude: Double, longitude: Double, accuracy: Float = 5f, bearing: Float? = null) =
        Location("gps").apply {
            this.latitude = latitude
            this.longitude = longitude
            this.accuracy = accuracy
            // The bearing is set only when one is given, so other fixes have no bearing.
            bearing?.let { this.bearing = it }
        }

    private fun send(location: Location) = callback.onLocationResult(LocationResult(listOf(location)))

    @Test
    fun goodFixIsCalibratedAndReachesArLocationManager() {
        state.isCalibrationEnabled.value = true
        state.calOffsetX.value = 100f
        state.calOffsetY.value = -50f
        val given = fix(37.5, 127.0)
        send(given)
        val shown = state.currentLocation.value!!
        val expected = offset(org.mapsforge.core.model.LatLong(37.5, 127.0), 100f, -50f)
        assertEquals(expected.latitude, shown.latitude, 1e-9)
        assertEquals(expected.longitude, shown.longitude, 1e-9)
        // The shown longitude at the same latitude lies 100 m (±0.5) from the given fix, which is
        // the calibration X offset in metres.
        assertEquals(100.0, given.distanceTo(fix(37.5, shown.longitude)).toDouble(), 0.5)
        // The given Location is left as it was; the calibration is applied to a different object.
        assertEquals(37.5, given.latitude, 0.0)
        // ARLocationManager gets the same object that is shown, not a copy.
        assertSame(shown, ARLocationManager.lastLocation)
    }

    @Test
    fun poorOrZeroFixChangesNothing() {
        // Accuracy 31 is rejected while 5 passes. The 0,0 fix is rejected as well, and neither fix
        // changes the bearing.
        send(fix(37.5, 127.0, accuracy = 31f, bearing = 90f))
        send(fix(0.0, 0.0, bearing = 90f))
        assertNull(state.currentLocation.value)
        assertEquals(0f, state.lastKnownBearing.value)
    }

    @Test
    fun externalSourceKeepsPositionButTakesBearing() {
        // While NTRIP or Bluetooth is flagged as connected, the position is left alone but the
        // fix's bearing is still taken.
        state.isNtripConnected.value = true
        send(fix(37.5, 127.0, bearing = 45f))
        assertEquals(45f, state.lastKnownBearing.value)
        assertNull(state.currentLocation.value)
        state.isNtripConnected.value = false
        state.isBluetoothConnected.value = true
        send(fix(37.5, 127.0))
        assertNull(state.currentLocation.value)
    }

    @Test
    fun recordingAddsFirstFixThenOnlyAfterInterval() {
        state.isRecording.value = true
        // With a 0.3 s interval, a fix right after the first is dropped, and one sent 350 ms later
        // is added.
        state.recordingInterval.value = 0.3f
        send(fix(37.5, 127.0))
        send(fix(37.5001, 127.0))
        assertEquals(listOf(37.5), state.recordingTrack.value.map { it.latitude })
        Thread.sleep(350)
        send(fix(37.5002, 127.0))
        assertEquals(listOf(37.5, 37.5002), state.recordingTrack.value.map { it.latitude })
    }
}
