/*
 * Reads a project file from a content URI, parses its JSON text into an AppProject with Gson, and
 * passes the result, along with every screen state holder given to the constructor, to
 * applyLoadedProject. Opening, reading and parsing run on the caller's dispatcher. Only the
 * hand-off and the error report switch to Dispatchers.Main.
 */
package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadProjectLauncher(
    private val context: Context,
    private val uri: Uri,
    private val gson: Gson,
    private val sharedPrefs: SharedPreferences,
    private val projectName: MutableState<String>,
    private val epsgCode: MutableState<String>,
    private val mapOffsetX: MutableState<Float>,
    private val mapOffsetY: MutableState<Float>,
    private val altitudeOffset: MutableState<Float>,
    private val isCalibrationEnabled: MutableState<Boolean>,
    private val calOffsetX: MutableState<Float>,
    private val calOffsetY: MutableState<Float>,
    private val recordingInterval: MutableState<Float>,
    private val previousTrack: MutableState<List<Location>>,
    private val recordingTrack: MutableState<List<Location>>,
    private val poiList: MutableState<List<PoiPoint>>,
    private val mapUri: MutableState<Uri?>,
    private val themeUri: MutableState<Uri?>,
    private val mapType: MutableState<MapType>
) {
    suspend fun load() {
        try {
            // If the resolver returns null for the stream, the whole block is skipped, so nothing
            // is applied and no error is shown. use closes the stream whether reading succeeds or
            // fails.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val jsonString = inputStream.bufferedReader().use { it.readText() }
                // A parse failure throws before any state is touched, so a bad file leaves the
                // current project unchanged and goes to the catch below.
                val project = gson.fromJson(jsonString, AppProject::class.java)

                // The Compose MutableState holders are updated on the main thread so that the UI
                // sees one consistent switch to the loaded project.
                withContext(Dispatchers.Main) {
                    applyLoadedProject(
                        project,
                        sharedPrefs,
                        context,
                        projectName,
                        epsgCode,
                        mapOffsetX,
                        mapOffsetY,
                        altitudeOffset,
                        isCalibrationEnabled,
                        calOffsetX,
                        calOffsetY,
                        recordingInterval,
                        previousTrack,
                        recordingTrack,
                        poiList,
                        mapUri,
                        themeUri,
                        mapType
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception ends up here, whether it comes from opening, reading, parsing or
            // applying. The error is printed and then reported on the main thread.
            withContext(Dispatchers.Main) {
                showLoadError(context, e)
            }
        }
    }
}
