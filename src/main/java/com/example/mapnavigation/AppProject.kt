/*
 * Turns a project file read by Gson into the main screen's states. Saved points become Location
 * and PoiPoint values, URI strings become Uri values, and the map type name becomes a MapType.
 * applyLoadedProject builds all converted values before it writes any state, and showLoadError
 * reports a failed load to the user.
 */
package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState

/** A project file as Gson reads it. Every field has a default, so a field the file leaves out keeps it. */
data class AppProject(
    val projectName: String = "",
    val epsgCode: String = "EPSG:5186",
    val mapOffsetX: Float = 0f,
    val mapOffsetY: Float = 0f,
    val altitudeOffset: Float = 0f,
    val isCalibrationEnabled: Boolean = false,
    val calOffsetX: Float = 0f,
    val calOffsetY: Float = 0f,
    val recordingInterval: Float = 1f,
    val previousTrack: List<ProjectPoint> = emptyList(),
    val recordingTrack: List<ProjectPoint> = emptyList(),
    val pois: List<ProjectPoi> = emptyList(),
    val mapUri: String? = null,
    val themeUri: String? = null,
    val mapType: String = MapType.BASE.name
)

/**
 * A saved track point in WGS84 degrees; a point that the file leaves out reads as 0.0, 0.0.
 */
data class ProjectPoint(val latitude: Double = 0.0, val longitude: Double = 0.0)

/**
 * A saved POI; iconIndex is carried unchanged into PoiPoint.
 */
data class ProjectPoi(val name: String = "", val latitude: Double = 0.0, val longitude: Double = 0.0, val iconIndex: Int = 0)

/**
 * Only latitude and longitude are set, so time, accuracy and altitude keep the defaults of a new
 * Location with the provider name "project".
 */
private fun locationAt(latitude: Double, longitude: Double) = Location("project").also {
    it.latitude = latitude
    it.longitude = longitude
}

/**
 * Builds every value first and only then sets the states, so a failure leaves them as they were.
 * An unknown map type draws no tiles. Nothing is kept in [sharedPrefs].
 */
internal fun applyLoadedProject(
    project: AppProject,
    sharedPrefs: SharedPreferences,
    context: Context,
    projectName: MutableState<String>,
    epsgCode: MutableState<String>,
    mapOffsetX: MutableState<Float>,
    mapOffsetY: MutableState<Float>,
    altitudeOffset: MutableState<Float>,
    isCalibrationEnabled: MutableState<Boolean>,
    calOffsetX: MutableState<Float>,
    calOffsetY: MutableState<Float>,
    recordingInterval: MutableState<Float>,
    previousTrack: MutableState<List<Location>>,
    recordingTrack: MutableState<List<Location>>,
    poiList: MutableState<List<PoiPoint>>,
    mapUri: MutableState<Uri?>,
    themeUri: MutableState<Uri?>,
    mapType: MutableState<MapType>
) {
    val previous = project.previousTrack.map { locationAt(it.latitude, it.longitude) }
    val recording = project.recordingTrack.map { locationAt(it.latitude, it.longitude) }
    val pois = project.pois.map { PoiPoint(it.name, locationAt(it.latitude, it.longitude), it.iconIndex) }
    // Uri.parse accepts any string, so a malformed URI string passes here, and a null field stays
    // null.
    val map = project.mapUri?.let(Uri::parse)
    val theme = project.themeUri?.let(Uri::parse)
    // The name must match exactly, so "base" or an unknown name gives MapType.NONE. A field absent
    // from the file keeps BASE from AppProject's default.
    val type = MapType.entries.find { it.name == project.mapType } ?: MapType.NONE

    projectName.value = project.projectName
    epsgCode.value = project.epsgCode
    mapOffsetX.value = project.mapOffsetX
    mapOffsetY.value = project.mapOffsetY
    altitudeOffset.value = project.altitudeOffset
    isCalibrationEnabled.value = project.isCalibrationEnabled
    calOffsetX.value = project.calOffsetX
    calOffsetY.value = project.calOffsetY
    recordingInterval.value = project.recordingInterval
    previousTrack.value = previous
    recordingTrack.value = recording
    poiList.value = pois
    mapUri.value = map
    themeUri.value = theme
    mapType.value = type
}

/**
 * Shows a long toast with the exception's message. It is also MainActivity's default error handler
 * for offMain.
 */
internal fun showLoadError(context: Context, e: Exception) {
    Toast.makeText(context, "파일을 불러오지 못했습니다: ${e.message}", Toast.LENGTH_LONG).show()
}
