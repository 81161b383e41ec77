/*
 * Listens for rotation-vector sensor events and writes the phone's compass azimuth, in degrees,
 * into a shared Compose state, so readers of that state recompose on each update. Other sensor
 * types are ignored, and accuracy changes do nothing.
 */
package com.example.mapnavigation

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.MutableState

class PhoneBearingSensorListener(
    private val phoneBearing: MutableState<Float>
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null || event.sensor == null) return
        
        if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            val rotationMatrix = FloatArray(9)
            // The rotation vector becomes a 3x3 rotation matrix; getOrientation then puts the
            // azimuth at index 0, in radians from -π to π.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            val orientation = FloatArray(3)
            SensorManager.getOrientation(rotationMatrix, orientation)
            
            // 방위각(azimuth)을 도 단위로 바꿔 0~360 범위로 맞춤
            val azimuthDeg = Math.toDegrees(orientation[0].toDouble()).toFloat()
            // For example, -90° becomes 270° and 90° stays 90°. Adding 360 before the modulo keeps
            // negative angles positive.
            phoneBearing.value = (azimuthDeg + 360f) % 360f
        }
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
