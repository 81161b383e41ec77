/*
 * Hosts the main screen and connects it to the platform. Fused location updates and the
 * rotation-vector sensor feed MainScreenState through their listeners, and the screen's file
 * buttons launch document pickers whose results return through onActivityResult. Loading and
 * export run on the IO dispatcher in the activity's MainScope and write results back on the main
 * thread. onDestroy stops location updates and cancels that scope.
 */
package com.example.mapnavigation

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

class MainActivity : ComponentActivity() {
    /**
     * Shared by the screen and the listeners. A recreated activity builds a new, empty one.
     */
    internal val state = MainScreenState()
    private val scope = MainScope()
    private lateinit var fusedClient: FusedLocationProviderClient
    private lateinit var locationCallback: MainScreenLocationCallback
    private lateinit var sensorManager: SensorManager
    private lateinit var bearingListener: PhoneBearingSensorListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Mapsforge's graphic factory has to exist before any map view draws, so it is created
        // before setContent.
        AndroidGraphicFactory.createInstance(application)
        fusedClient = LocationServices.getFusedLocationProviderClient(this)
        // The callback is handed the location, recording and calibration states it works with.
        locationCallback = MainScreenLocationCallback(
            state.lastKnownBearing, state.isBluetoothConnected, state.isNtripConnected,
            state.isCalibrationEnabled, state.calOffsetX, state.calOffsetY, state.currentLocation,
            state.isRecording, state.recordingTrack, state.lastRecordingTime, state.recordingInterval
        )
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        bearingListener = PhoneBearingSensorListener(state.phoneBearing)
        setContent {
            MainScreen(
                state,
                onOpenProject = { openDocument(REQUEST_PROJECT) },
                onOpenGeoJson = { openDocument(REQUEST_GEOJSON) },
                onOpenDxf = { openDocument(REQUEST_DXF) },
                onExportDxf = {
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/dxf").putExtra(Intent.EXTRA_TITLE, "${state.projectName.value.ifEmpty { "export" }}.dxf")
                    startActivityForResult(intent, REQUEST_DXF_EXPORT)
                }
            )
        }
        // Updates start now if fine location is already granted. Otherwise they start only from
        // onRequestPermissionsResult, and a refusal starts none.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates()
        } else {
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                REQUEST_LOCATION
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, which is fine location because it comes first in the
        // request.
        if (requestCode == REQUEST_LOCATION && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates()
        }
    }

    private fun startLocationUpdates() {
        // Asks for a location about every 1000 ms, delivered on the main looper so the callback
        // runs on the main thread.
        fusedClient.requestLocationUpdates(LocationRequest.Builder(1000L).build(), locationCallback, Looper.getMainLooper())
    }

    override fun onResume() {
        super.onResume()
        // On a device without a rotation vector sensor nothing is registered, and phoneBearing
        // stays at 0.
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
            sensorManager.registerListener(bearingListener, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    override fun onPause() {
        sensorManager.unregisterListener(bearingListener)
        super.onPause()
    }

    override fun onDestroy() {
        fusedClient.removeLocationUpdates(locationCallback)
        scope.cancel()
        super.onDestroy()
    }

    private fun openDocument(requestCode: Int) {
        // Any MIME type is offered. The request code alone tells onActivityResult what to do with
        // the picked file.
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled picker, or a result without a URI, is ignored.
        if (resultCode != RESULT_OK || uri == null) return
        when (requestCode) {
            // Project loading is launched directly rather than through offMain, so showLoadError
            // is not its handler here.
            REQUEST_PROJECT -> scope.launch(Dispatchers.IO) {
                LoadProjectLauncher(
                    this@MainActivity, uri, Gson(), getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
                    state.projectName, state.epsgCode, state.mapOffsetX, state.mapOffsetY, state.altitudeOffset,
                    state.isCalibrationEnabled, state.calOffsetX, state.calOffsetY, state.recordingInterval,
                    state.previousTrack, state.recordingTrack, state.poiList, state.mapUri, state.themeUri, state.mapType
                ).load()
            }
            REQUEST_GEOJSON -> offMain {
                // The whole file is read into memory and parsed on the IO thread; only the state
                // update moves to the main thread.
                val text = contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
                val (lines, polygons) = parseGeoJson(text)
                withContext(Dispatchers.Main) {
                    LoadReferenceLineFromGeoJson(lines, polygons, state.referenceLines, state.referencePolygons).update()
                }
            }
            REQUEST_DXF -> offMain { loadDxf(uri) }
            REQUEST_DXF_EXPORT -> exportDxf(uri)
        }
    }

    private suspend fun loadDxf(uri: Uri) {
        // The size is checked before reading: 31,457,280 bytes loads, and one byte more shows the
        // size toast instead.
        val size = contentResolver.openFileDescriptor(uri, "r")!!.use { it.statSize }
        if (size > MAX_DXF_BYTES) {
            withContext(Dispatchers.Main, DxfFileSizeToast(this, size))
            return
        }
        // The code is read on the main thread, where the settings dialog changes it, and stays
        // fixed for the whole read.
        val epsgCode = withContext(Dispatchers.Main) { state.epsgCode.value }
        val (lines, polygons) = contentResolver.openInputStream(uri)!!.reader().use { readDxfShapes(it, epsgCode) }
        // Both lists are replaced together, and only after a full parse, so a failed read leaves
        // the previous DXF shapes in place.
        withContext(Dispatchers.Main) {
            state.dxfLines.value = lines
            state.dxfPolygons.value = polygons
        }
    }

    private fun exportDxf(uri: Uri) {
        // Values are copied on the main thread before the IO work starts, so edits made during the
        // write do not reach the file.
        val pois = state.poiList.value
        val track = state.recordingTrack.value
        val epsgCode = state.epsgCode.value
        // A text size of "2.5" gives 2.5, while an empty or non-numeric entry such as "abc" falls
        // back to 1.0.
        val textHeight = state.textSize.value.toDoubleOrNull() ?: DEFAULT_DXF_TEXT_HEIGHT
        val pointColor = state.pointColor.value
        val textColor = state.textColor.value
        val trackColor = state.trackColor.value
        offMain(onError = { Toast.makeText(this, "DXF를 저장하지 못했습니다: ${it.message}", Toast.LENGTH_LONG).show() }) {
            contentResolver.openOutputStream(uri)!!.writer().use {
                writeDxf(it, pois, track, epsgCode, textHeight, pointColor, textColor, trackColor)
            }
        }
    }

    /** Runs [block] on the IO dispatcher; a failure is shown on the main thread. */
    private fun offMain(onError: (Exception) -> Unit = { showLoadError(this, it) }, block: suspend CoroutineScope.() -> Unit) {
        // A failure is printed and then handed to onError on the main thread, so that onError can
        // show a toast.
        scope.launch(Dispatchers.IO) {
            try {
                block()
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) { onError(e) }
            }
        }
    }

    /**
     * The request codes keep each picker result apart in onActivityResult. PREFS_NAME names the
     * preferences handed to the project loader.
     */
    private companion object {
        const val PREFS_NAME = "map_navigation"
        const val REQUEST_LOCATION = 1
        const val REQUEST_PROJECT = 2
        const val REQUEST_GEOJSON = 3
        const val REQUEST_DXF = 4
        const val REQUEST_DXF_EXPORT = 5
    }
}
