package com.example.mapnavigation

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.activity.compose.ComposeHostView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.RuntimeEnvironment
import org.mapsforge.map.android.view.MapView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.time.Duration

/** Starts MainActivity as the app would, with location granted and a rotation-vector sensor. */
internal fun startMainActivity(controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
    val activity = controller.setup().get()
    activity.settle { (activity.contentRoot().getChildAt(0) as ViewGroup).childCount > 0 }
    return activity
}

/**
 * Runs the main looper until [done] holds and the map has drawn its current position, letting
 * IO work and the map's own threads go on in between. Robolectric draws no frames by itself, so
 * each round is a 16 ms frame that draws the window, as the display would.
 */
internal fun MainActivity.settle(timeoutMillis: Long = 5000, done: () -> Boolean = { true }) {
    val end = System.nanoTime() + timeoutMillis * 1_000_000
    val decor = window.decorView
    do {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        decor.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.width, decor.height, android.graphics.Bitmap.Config.ARGB_8888)))
        val model = mapView().model
        if (done() && model.frameBufferModel.mapPosition == model.mapViewPosition.mapPosition &&
            !model.mapViewPosition.animationInProgress()) {
            shadowOf(Looper.getMainLooper()).idle()
            return
        }
        Thread.sleep(10)
    } while (System.nanoTime() < end)
    error("timed out")
}

internal fun MainActivity.contentRoot(): ViewGroup = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

internal fun MainActivity.composeHost() = contentRoot().getChildAt(1) as ComposeHostView

internal fun MainActivity.mapView() = (contentRoot().getChildAt(0) as ViewGroup).getChildAt(0) as MapView

/** Feeds a GPS fix through the location shadow, a second after the last (as the update request asks). */
internal fun MainActivity.feedFix(latitude: Double, longitude: Double) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val location = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 5f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
    settle()
}

/** Dispatches a touch gesture through the activity's views, along [points] (x, y pairs). */
internal fun MainActivity.drag(vararg points: Pair<Float, Float>) {
    val root = contentRoot()
    val downTime = SystemClock.uptimeMillis()
    points.forEachIndexed { i, (x, y) ->
        val action = when (i) {
            0 -> MotionEvent.ACTION_DOWN
            points.lastIndex -> MotionEvent.ACTION_UP
            else -> MotionEvent.ACTION_MOVE
        }
        root.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + i * 50L, action, x, y, 0))
    }
    settle()
}

/** Taps the composable that shows [text]. */
internal fun MainActivity.tap(text: String) {
    val node = composeHost().scene!!.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
        .lastOrNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
        ?: error("no node shows \"$text\"")
    val center = node.boundsInWindow.center
    drag(center.x to center.y, center.x to center.y)
}

/** Answers the document picker that the last tap opened with [file]. */
internal fun MainActivity.answerPicker(file: File) {
    val intent = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(intent.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(file)))
}

/** A rotation-vector reading of a turn by [azimuthDegrees] about the vertical axis. */
internal fun rotationEvent(sensor: Sensor, azimuthDegrees: Double) = Math.toRadians(-azimuthDegrees / 2).let { half ->
    SensorEventBuilder.newBuilder().setSensor(sensor)
        .setValues(floatArrayOf(0f, 0f, kotlin.math.sin(half).toFloat(), kotlin.math.cos(half).toFloat())).build()
}
