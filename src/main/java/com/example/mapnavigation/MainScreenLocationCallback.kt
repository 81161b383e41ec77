/*
 * Handles fused location updates. It drops poor fixes and fixes at zero coordinates, then records
 * the bearing. When neither connection flag is set, it publishes the fix, with calibration applied
 * if enabled, to the screen state and to ARLocationManager. While recording, it appends fixes to
 * the track, throttled by the recording interval.
 */
package com.example.mapnavigation

import android.location.Location

import androidx.compose.runtime.MutableState

import com.example.ar_goto.ARLocationManager
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class MainScreenLocationCallback(
    private val lastKnownBearing: MutableState<Float>,
    private val isBluetoothConnected: MutableState<Boolean>,
    private val isNtripConnected: MutableState<Boolean>,
    private val isCalibrationEnabled: MutableState<Boolean>,
    private val calOffsetX: MutableState<Float>,
    private val calOffsetY: MutableState<Float>,
    private val currentLocation: MutableState<Location?>,
    private val isRecording: MutableState<Boolean>,
    private val recordingTrack: MutableState<List<Location>>,
    private val lastRecordingTime: MutableState<Long>,
    private val recordingInterval: MutableState<Float>
) : LocationCallback() {
    override fun onLocationResult(locationResult: LocationResult) {
        val location = locationResult.lastLocation ?: return
        if (location.accuracy > 30f) return // 仅剔除 Fused 定位精度极差（30米以上）的数据
        // A fix at exactly latitude 0 and longitude 0 is treated as invalid and dropped.
        if (location.latitude == 0.0 && location.longitude == 0.0) return

        // The bearing is stored before the connection check below, so it keeps updating even while
        // Bluetooth or NTRIP is connected.
        if (location.hasBearing()) lastKnownBearing.value = location.bearing

        // While either connection flag is set, fused fixes change only the bearing, and the
        // position and track are left alone.
        if (isBluetoothConnected.value || isNtripConnected.value) return

        val displayLocation = if (isCalibrationEnabled.value) {
            applyCalibration(location, calOffsetX.value, calOffsetY.value)
        } else location
        currentLocation.value = displayLocation
        ARLocationManager.updateLocation(displayLocation)

        if (isRecording.value) {
            val now = System.currentTimeMillis()
            // The interval is in seconds and is compared against milliseconds. The first fix is
            // always kept. With an interval of 2.5, a fix 2400 ms after the last stored one is
            // skipped, and one 2500 ms after it is appended.
            if (recordingTrack.value.isEmpty() || (now - lastRecordingTime.value).toFloat() >= recordingInterval.value * 1000) {
                recordingTrack.value = recordingTrack.value + displayLocation
                lastRecordingTime.value = now
            }
        }
    }
}
