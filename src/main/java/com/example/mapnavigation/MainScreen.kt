/*
 * Lays control buttons and an optional map-centre readout over a full-screen map, and opens the
 * DXF settings dialog on request. Every value comes from MainScreenState. Buttons write state
 * directly, except the project, GeoJSON, DXF and export actions, which call back to the activity.
 */
package com.example.mapnavigation

import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import org.mapsforge.core.model.LatLong

/**
 * Keeps only latitude and longitude of each point.
 */
private fun List<Location>.toLatLongs() = map { LatLong(it.latitude, it.longitude) }

/** The map under a row of controls. The file actions are the activity's. */
@Composable
fun MainScreen(
    state: MainScreenState,
    onOpenProject: () -> Unit,
    onOpenGeoJson: () -> Unit,
    onOpenDxf: () -> Unit,
    onExportDxf: () -> Unit
) {
    Box(Modifier.fillMaxSize()) {
        // Reading the values here subscribes this composable to them. remember, keyed on each
        // list, converts a track again only when a new list is stored.
        val previousTrack = state.previousTrack.value
        val recordingTrack = state.recordingTrack.value
        MapViewContainer(
            modifier = Modifier.fillMaxSize(),
            mapUri = state.mapUri.value,
            themeUri = state.themeUri.value,
            mapType = state.mapType.value,
            currentLocation = state.currentLocation.value,
            centerOnGpsTrigger = state.centerOnGpsTrigger.value,
            previousTrackPoints = remember(previousTrack) { previousTrack.toLatLongs() },
            recordingTrackPoints = remember(recordingTrack) { recordingTrack.toLatLongs() },
            poiPoints = state.poiList.value,
            destination = state.destination.value,
            phoneBearing = state.phoneBearing.value,
            gpsBearing = state.lastKnownBearing.value,
            mapOffsetX = state.mapOffsetX.value,
            mapOffsetY = state.mapOffsetY.value,
            isExploring = state.isExploring.value,
            onMapCenterChanged = { state.mapCenter.value = it },
            referenceLines = state.referenceLines.value,
            referencePolygons = state.referencePolygons.value,
            dxfLines = state.dxfLines.value,
            dxfPolygons = state.dxfPolygons.value
        )
        Column(Modifier.padding(4.dp)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The button only flips isRecording; the location callback is handed the same
                // state.
                ScreenButton(if (state.isRecording.value) "기록 중지" else "기록 시작") {
                    state.isRecording.value = !state.isRecording.value
                }
                // A counter rather than a flag, so each press gives MapViewContainer a new value
                // even when the location has not changed.
                ScreenButton("내 위치") { state.centerOnGpsTrigger.value++ }
                ScreenButton(if (state.isExploring.value) "탐색 종료" else "탐색") {
                    state.isExploring.value = !state.isExploring.value
                }
                DestinationButton(state)
                ScreenButton("프로젝트 열기", onOpenProject)
                ScreenButton("GeoJSON 불러오기", onOpenGeoJson)
                ScreenButton("DXF 불러오기", onOpenDxf)
                ScreenButton("DXF 설정") { state.isDxfSettingsOpen.value = true }
            }
            val center = state.mapCenter.value
            // The readout shows only while exploring and after the map has reported a centre; a
            // latitude of 37.5665 is shown as 37.566500.
            if (state.isExploring.value && center != null) {
                Surface(color = Color.White.copy(alpha = 0.8f)) {
                    Text("중심: %.6f, %.6f".format(center.latitude, center.longitude), Modifier.padding(4.dp))
                }
            }
        }
        if (state.isDxfSettingsOpen.value) {
            // The dialog closes by clearing the flag; exporting from it leaves it open.
            DxfSettingsDialog(state, onExportDxf) { state.isDxfSettingsOpen.value = false }
        }
    }
}

@Composable
private fun ScreenButton(label: String, onClick: () -> Unit) {
    // Padding smaller than the Button default keeps the many buttons compact in the FlowRow.
    Button(onClick = onClick, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) { Text(label) }
}

@Composable
private fun DestinationButton(state: MainScreenState) {
    val expanded = remember { mutableStateOf(false) }
    Box {
        ScreenButton("목적지: ${state.destination.value?.name ?: "없음"}") { expanded.value = true }
        // A leading null entry lets the user clear the destination. Choosing any entry also closes
        // the menu.
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            (listOf<PoiPoint?>(null) + state.poiList.value).forEach { poi ->
                DropdownMenuItem(text = { Text(poi?.name ?: "없음") }, onClick = {
                    state.destination.value = poi
                    expanded.value = false
                })
            }
        }
    }
}

/**
 * The EPSG codes offered by the DXF settings; MainScreenState's default EPSG:5186 is among them.
 */
internal val epsgOptions = listOf("EPSG:5185", "EPSG:5186", "EPSG:5187", "EPSG:5188", "EPSG:4326")

/** The DXF settings items, and the export of the points and track that they shape. */
@Composable
internal fun DxfSettingsDialog(state: MainScreenState, onExportDxf: () -> Unit, onDismiss: () -> Unit) {
    // Items are created once per state object, so recomposition reuses them.
    val epsgItem = remember(state) { DxfSettingsEpsgItem(state.epsgExpanded, state.epsgCode, epsgOptions) }
    val textSizeItem = remember(state) { DxfSettingsTextSizeItem(state.textSize) }
    val pointColorItem = remember(state) { DxfSettingsPointColorItem(state.pointColor) }
    val textColorItem = remember(state) { DxfSettingsTextColorItem(state.textColor) }
    val trackColorItem = remember(state) { DxfSettingsTrackColorItem(state.trackColor) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large) {
            Column(Modifier.padding(16.dp)) {
                // weight with fill = false lets the list shrink to fit, so the buttons below stay
                // visible when the items are taller than the dialog.
                LazyColumn(Modifier.weight(1f, fill = false)) {
                    // Each item is invoked with its LazyItemScope, in the order EPSG, text size,
                    // then the three colours.
                    item { epsgItem(this) }
                    item { textSizeItem(this) }
                    item { pointColorItem(this) }
                    item { textColorItem(this) }
                    item { trackColorItem(this) }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Export calls back to the activity, which opens a create-document picker. The
                    // file is written with the settings current when that picker returns.
                    TextButton(onClick = onExportDxf) { Text("DXF 내보내기") }
                    TextButton(onClick = onDismiss) { Text("닫기") }
                }
            }
        }
    }
}
