/*
 * Checks the DXF settings in two ways: the dialog's choices are written straight into
 * MainScreenState, and an export turns POIs and the recorded track into projected DXF entities,
 * using the colours and text size from that state.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runDesktopComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DxfSettingsTest {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun dialogItemsSetTheState() = runDesktopComposeUiTest {
        val state = MainScreenState()
        // Renders the dialog alone in a desktop Compose test, with both callbacks doing nothing,
        // so only its effect on the state is checked.
        setContent { DxfSettingsDialog(state, {}, {}) }
        // A fresh state shows EPSG:5186. Clicking it offers the other code, and picking EPSG:5188
        // stores it.
        onNodeWithText("EPSG:5186").performClick()
        onNodeWithText("EPSG:5188").performClick()
        assertEquals("EPSG:5188", state.epsgCode.value)
        onNodeWithText("1.0").performTextReplacement("2.5")
        // "1.2.3" is not a number, so the state keeps 2.5.
        onNodeWithText("2.5").performTextReplacement("1.2.3")
        assertEquals("2.5", state.textSize.value)
        // Each of the three colour rows has a node described as 초록, in the order point, text,
        // track. The i-th click must turn the i-th colour into opaque green.
        listOf(state.pointColor, state.textColor, state.trackColor).forEachIndexed { i, color ->
            onAllNodesWithContentDescription("초록")[i].performClick()
            assertEquals(0xFF00FF00.toInt(), color.value)
        }
    }

    @Test
    fun exportWritesPoisAndTrackProjected() {
        val activity = startMainActivity()
        fun at(latitude: Double, longitude: Double) = Location("gps").apply { this.latitude = latitude; this.longitude = longitude }
        activity.state.poiList.value = listOf(PoiPoint("기준점", at(38.0, 127.0), 1), PoiPoint("B", at(38.001, 127.0), 2))
        activity.state.recordingTrack.value = listOf(at(38.0, 127.0), at(38.0, 127.001), at(38.001, 127.001))
        activity.state.textSize.value = "2.5"
        activity.state.textColor.value = 0xFF00FF00.toInt()
        val out = File.createTempFile("export", ".dxf")
        activity.tap("DXF 설정")
        activity.tap("DXF 내보내기")
        activity.answerPicker(out)
        activity.settle(done = { out.length() > 0 })

        // DXF is pairs of lines, a group code and then its value. Everything up to and including
        // the ENTITIES header is dropped, and each code 0 starts a new entity, so "0 POINT, 10 x,
        // 20 y" becomes one list.
        val entities = out.readLines().chunked(2).map { it[0].trim().toInt() to it[1] }
            .dropWhile { it != (2 to "ENTITIES") }.drop(1)
            .fold(mutableListOf<MutableList<Pair<Int, String>>>()) { list, group ->
                list.apply { if (group.first == 0) add(mutableListOf(group)) else last().add(group) }
            }
        fun List<Pair<Int, String>>.values(code: Int) = filter { it.first == code }.map { it.second }
        val points = entities.filter { it[0].second == "POINT" }
        val texts = entities.filter { it[0].second == "TEXT" }
        val track = entities.single { it[0].second == "LWPOLYLINE" }
        // The POI at 38.0, 127.0 must land at X 200000, Y 600000.
        assertEquals(listOf("200000.000000", "600000.000000"), points[0].values(10) + points[0].values(20))
        // Group 420 is the colour as RGB with alpha dropped. 16711680 is 0xFF0000 (red) for
        // points, 65280 is 0x00FF00 for the green text, and 255 is 0x0000FF (blue) for the track.
        assertEquals(listOf("16711680"), points[0].values(420))
        assertEquals(listOf("기준점", "B"), texts.flatMap { it.values(1) })
        assertEquals(listOf("2.500000"), texts[0].values(40))
        assertEquals(listOf("65280"), texts[1].values(420))
        assertEquals(listOf("255"), track.values(420))
        assertEquals(3, track.values(10).size)
        // 0.001° of longitude at 38°N is about 87.8 m, so the second vertex has X ≈ 200087.8.
        // 0.001° of latitude is about 111 m, so the third vertex has Y ≈ 600111.
        assertEquals(200087.8, track.values(10)[1].toDouble(), 0.5)
        assertEquals(600111.0, track.values(20)[2].toDouble(), 0.5)
    }
}
