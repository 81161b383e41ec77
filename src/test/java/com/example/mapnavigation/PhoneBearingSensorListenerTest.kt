/*
 * Feeds PhoneBearingSensorListener rotation-vector events built by rotationEvent and reads the
 * bearing back from its MutableState.
 */
package com.example.mapnavigation

import android.hardware.Sensor
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class PhoneBearingSensorListenerTest {
    /**
     * Starts at -1, which no reading in 0..360 produces, so any write shows.
     */
    private val phoneBearing = mutableStateOf(-1f)
    private val listener = PhoneBearingSensorListener(phoneBearing)

    @Test
    fun rotationVectorGivesBearingIn0To360() {
        // A turn of -90° gives 270 and a turn of +90° gives 90: the bearing is wrapped into
        // 0..360.
        listener.onSensorChanged(rotationEvent(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR), -90.0))
        assertEquals(270f, phoneBearing.value, 0.5f)
        listener.onSensorChanged(rotationEvent(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR), 90.0))
        assertEquals(90f, phoneBearing.value, 0.5f)
    }

    @Test
    fun otherSensorChangesNothing() {
        // An accelerometer event carrying the same values must leave -1 in place.
        listener.onSensorChanged(rotationEvent(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), -90.0))
        assertEquals(-1f, phoneBearing.value)
    }
}
