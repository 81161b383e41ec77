/*
 * Holds every Compose state of the main screen in one object that the activity, the screen and the
 * listeners share. It only creates the states with their starting values.
 */
package com.example.mapnavigation

import android.graphics.Color
import android.location.Location
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import org.mapsforge.core.model.LatLong

/** The main screen's state holders, handed to the classes that read and write them. */
class MainScreenState {
    /**
     * MainActivity passes these location and recording states to MainScreenLocationCallback.
     */
    val currentLocation = mutableStateOf<Location?>(null)
    val lastKnownBearing = mutableStateOf(0f)
    val phoneBearing = mutableStateOf(0f)
    val isBluetoothConnected = mutableStateOf(false)
    val isNtripConnected = mutableStateOf(false)
    val isCalibrationEnabled = mutableStateOf(false)
    val calOffsetX = mutableStateOf(0f)
    val calOffsetY = mutableStateOf(0f)
    val isRecording = mutableStateOf(false)
    val recordingTrack = mutableStateOf<List<Location>>(emptyList())
    val lastRecordingTime = mutableStateOf(0L)
    val recordingInterval = mutableStateOf(1f)

    /**
     * A loaded project overwrites these. Defaults such as EPSG:5186 and BASE match AppProject's.
     */
    val projectName = mutableStateOf("")
    val epsgCode = mutableStateOf("EPSG:5186")
    val mapOffsetX = mutableStateOf(0f)
    val mapOffsetY = mutableStateOf(0f)
    val altitudeOffset = mutableStateOf(0f)
    val previousTrack = mutableStateOf<List<Location>>(emptyList())
    val poiList = mutableStateOf<List<PoiPoint>>(emptyList())
    val mapUri = mutableStateOf<Uri?>(null)
    val themeUri = mutableStateOf<Uri?>(null)
    val mapType = mutableStateOf(MapType.BASE)

    /**
     * centerOnGpsTrigger is a counter bumped by the screen. The reference and DXF shapes are
     * replaced as whole lists by the loaders.
     */
    val centerOnGpsTrigger = mutableStateOf(0)
    val isExploring = mutableStateOf(false)
    val mapCenter = mutableStateOf<LatLong?>(null)
    val destination = mutableStateOf<PoiPoint?>(null)
    val referenceLines = mutableStateOf<List<StyledPolyline>>(emptyList())
    val referencePolygons = mutableStateOf<List<StyledPolygon>>(emptyList())
    val dxfLines = mutableStateOf<List<List<LatLong>>>(emptyList())
    val dxfPolygons = mutableStateOf<List<List<LatLong>>>(emptyList())

    val isDxfSettingsOpen = mutableStateOf(false)
    val epsgExpanded = mutableStateOf(false)
    /**
     * Text size is kept as typed text and parsed only on export. The colours are
     * android.graphics.Color ints, and each default is one of ColorPickerRow's swatches.
     */
    val textSize = mutableStateOf("1.0")
    val pointColor = mutableStateOf(Color.RED)
    val textColor = mutableStateOf(Color.BLACK)
    val trackColor = mutableStateOf(Color.BLUE)
}
