/*
 * Runs the whole app from system properties in one Robolectric test method, and each step waits in
 * settle until the state or file it needs shows up. The test fails with "timed out" if a step
 * never finishes.
 */
package com.example.mapnavigation

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start command (see README), outside the test run: starts MainActivity under Robolectric,
 * answers the pickers with the files given as -Dproject, -Dgeojson, -Ddxf and -Ddxfout, feeds
 * -Dfixes ("lat,lon;lat,lon") a second apart, writes the Compose frame to target/screen.png and
 * prints the latest toast.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        val activity = startMainActivity()
        // Skips the step without a word when the property is missing or blank. Otherwise it taps
        // the button, passes the file back through the picker and waits until done holds or any
        // toast appears, so a load error ends the wait early instead of running to settle's
        // timeout.
        fun pick(button: String, property: String, done: () -> Boolean) {
            val path = System.getProperty(property)?.takeIf { it.isNotBlank() } ?: return
            activity.tap(button)
            activity.answerPicker(File(path).absoluteFile)
            activity.settle(done = { done() || ShadowToast.getLatestToast() != null })
        }
        pick("프로젝트 열기", "project") { activity.state.projectName.value.isNotEmpty() }
        pick("GeoJSON 불러오기", "geojson") { activity.state.referenceLines.value.isNotEmpty() || activity.state.referencePolygons.value.isNotEmpty() }
        pick("DXF 불러오기", "dxf") { activity.state.dxfLines.value.isNotEmpty() || activity.state.dxfPolygons.value.isNotEmpty() }
        // "37.5,127.0;37.6,127.1" gives two fixes. Each part is split on commas and the first two
        // numbers become latitude and longitude. A part with fewer than two numbers throws.
        System.getProperty("fixes").orEmpty().split(';').filter { it.isNotBlank() }.forEach { fix ->
            val (latitude, longitude) = fix.split(',').map { it.trim().toDouble() }
            // feedFix only moves the looper clock forward a second. This sleep also lets a real
            // second pass between fixes.
            Thread.sleep(1000)
            activity.feedFix(latitude, longitude)
        }
        System.getProperty("dxfout")?.takeIf { it.isNotBlank() }?.let { path ->
            val out = File(path).absoluteFile
            // The export button is inside the DXF settings dialog, so the dialog is opened first.
            activity.tap("DXF 설정")
            activity.tap("DXF 내보내기")
            activity.answerPicker(out)
            // Export is counted as done as soon as the chosen file holds any bytes.
            activity.settle(done = { out.length() > 0 })
        }
        // Drains pending renders so framePng holds the latest frame. framePng is null, and !!
        // throws, if the host never had a size to render at.
        shadowOf(Looper.getMainLooper()).idle()
        File("target/screen.png").writeBytes(activity.composeHost().framePng!!)
        val location = activity.state.currentLocation.value
        println("위치: ${location?.let { "${it.latitude}, ${it.longitude}" } ?: "없음"}")
        println("토스트: ${ShadowToast.getTextOfLatestToast() ?: "없음"}")
        println("화면: target/screen.png")
    }
}
