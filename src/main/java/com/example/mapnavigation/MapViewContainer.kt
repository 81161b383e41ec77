/*
 * Hosts a mapsforge MapView inside Compose and keeps its layers in step with the composable's
 * inputs: a tile layer rendered from a map file and theme opened through content URIs, plus
 * overlays for tracks, POIs, reference and DXF geometry, a guidance line and a position cursor.
 * The MapView and the overlay objects are created once with remember, and each LaunchedEffect
 * rewrites only the overlays tied to its keys, then asks for a redraw. A tile reload removes and
 * re-adds the remembered overlays so they stay above the tiles. Positions pass through offset with
 * mapOffsetX and mapOffsetY before drawing, and CompassView draws over the map.
 */
package com.example.mapnavigation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Point
import org.mapsforge.map.android.graphics.AndroidBitmap
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.util.AndroidUtil
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.Layer
import org.mapsforge.map.layer.download.TileDownloadLayer
import org.mapsforge.map.layer.overlay.Circle
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.overlay.Polygon
import org.mapsforge.map.layer.overlay.Polyline
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.mapsforge.map.reader.MapFile
import org.mapsforge.map.rendertheme.StreamRenderTheme

/**
 * Shows the map with its overlays and keeps the view following the user while isExploring is
 * false. When isExploring is true, the follow and cursor logic is skipped, a fixed red cross marks
 * the screen center, and drags report the map center through onMapCenterChanged. mapOffsetX and
 * mapOffsetY are keys of every geometry effect, so a change of offset moves all drawn geometry.
 */
@Composable
fun MapViewContainer(
    modifier: Modifier = Modifier,
    mapUri: Uri?,
    themeUri: Uri?,
    mapType: MapType,
    currentLocation: Location?,
    centerOnGpsTrigger: Int,
    previousTrackPoints: List<LatLong>,
    recordingTrackPoints: List<LatLong>,
    poiPoints: List<PoiPoint>,
    destination: PoiPoint?,
    phoneBearing: Float,
    gpsBearing: Float,
    mapOffsetX: Float,
    mapOffsetY: Float,
    isExploring: Boolean,
    onMapCenterChanged: (LatLong) -> Unit,
    referenceLines: List<StyledPolyline>,
    referencePolygons: List<StyledPolygon>,
    dxfLines: List<List<LatLong>> = emptyList(),
    dxfPolygons: List<List<LatLong>> = emptyList()
) {
    val context = LocalContext.current

    // Guards the one-time jump to the first fix; remember keeps it across recompositions, but it
    // starts over if this composable leaves the composition.
    var isFirstLocationFixed by remember { mutableStateOf(false) }

    // Built once and handed to AndroidView below, so every effect works on this same instance and
    // its layer manager.
    val mapView = remember {
        MapView(context).apply {
            isClickable = true
            setBuiltInZoomControls(true)
            mapScaleBar.isVisible = true
            // Zoom starts at 10 and may reach 28; the first fix and the center-on-GPS action raise
            // it to 17.
            model.mapViewPosition.zoomLevelMax = 28
            model.mapViewPosition.zoomLevel = 10
            model.mapViewPosition.center = LatLong(37.5665, 126.9780)

            // startX, startY and isDragging are captured by the listener, so they persist between
            // the events of one gesture.
            val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
            var startX = 0f
            var startY = 0f
            var isDragging = false

            // Reports the map center once the finger has moved past the touch slop
            setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startX = event.x
                        startY = event.y
                        isDragging = false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = event.x - startX
                        val dy = event.y - startY
                        // Once the finger passes the touch slop, isDragging stays true until the
                        // next ACTION_DOWN, so every later move reports the center. The listener
                        // runs before MapView's own touch handling, so the center is read in a
                        // post, once this event has moved the map.
                        if (isDragging || Math.sqrt((dx * dx + dy * dy).toDouble()) > touchSlop) {
                            isDragging = true
                            post {
                                val center = model.mapViewPosition.center
                                onMapCenterChanged(center)
                            }
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the MapView still pans and zooms
                // by itself.
                false
            }
        }
    }

    // Reruns on every new fix but acts once: after the first non-null fix outside exploring mode
    // the flag blocks later runs. A fix that arrives while exploring is skipped, and the next fix
    // outside exploring mode is used instead.
    LaunchedEffect(currentLocation) {
        if (currentLocation != null && !isFirstLocationFixed && !isExploring) {
            val rawPos = LatLong(currentLocation.latitude, currentLocation.longitude)
            val adjustedPos = offset(rawPos, mapOffsetX, mapOffsetY)

            // The work is posted to the view's queue; width and height are still checked because a
            // view that has not been laid out reports zero size.
            mapView.post {
                val projection = mapView.mapViewProjection
                if (mapView.width > 0 && mapView.height > 0) {
                    val screenCenterY = mapView.height / 2.0
                    // Example: height 1000 gives a center row of 500 and a target row of 700, so
                    // dy is 200; the new center is the point 200 px above the user's pixel, which
                    // leaves the user drawn 200 px below the middle, at 70% of the height.
                    val targetScreenY = mapView.height * 0.7
                    val dy = targetScreenY - screenCenterY
                    val userPixel = projection.toPixels(adjustedPos)
                    val targetPixelPos = Point(userPixel.x, userPixel.y - dy)
                    // If fromPixels yields null the center is left unchanged, but the zoom below
                    // is still set.
                    projection.fromPixels(targetPixelPos.x, targetPixelPos.y)?.let {
                        mapView.model.mapViewPosition.center = it
                    }
                } else {
                    // Without a size no pixel math is possible, so the user is placed at the exact
                    // center.
                    mapView.model.mapViewPosition.center = adjustedPos
                }

                mapView.model.mapViewPosition.zoomLevel = 17
            }

            // The flag is set when the post is queued, not when it runs, so a later fix cannot
            // queue a second jump.
            isFirstLocationFixed = true
        }
    }

    // The overlay objects are remembered so the same instances are updated in place and re-stacked
    // above the tile layer when the map is reloaded.
    val precisionCrosshairH = remember { createPrecisionCrosshairPolyline() }
    val precisionCrosshairV = remember { createPrecisionCrosshairPolyline() }
    val fixedZoomCursorMarker = remember { createFixedZoomCursorMarker() }
    // Blue for the earlier track and red for the one being recorded, both 12 px wide.
    val previousTrackPolyline = remember { createTrackPolyline(android.graphics.Color.BLUE, 12f) }
    val recordingTrackPolyline = remember { createTrackPolyline(android.graphics.Color.RED, 12f) }
    // Holds two markers per POI, a numbered circle and its label, in the order they were added.
    val poiMarkers = remember { mutableListOf<Marker>() }
    val guidanceLine = remember { createGuidanceLine() }
    val circle10cm = remember { createDistanceCircle(0.1, android.graphics.Color.RED, 5f) }
    val circle50cm = remember { createDistanceCircle(0.5, android.graphics.Color.CYAN, 2f) }
    val circle1m = remember { createDistanceCircle(1.0, android.graphics.Color.MAGENTA, 2f) }

    val referenceLinePolylines = remember { mutableListOf<Polyline>() }
    val referencePolygonPolygons = remember { mutableListOf<Polygon>() }
    val dxfLinePolylines = remember { mutableListOf<Polyline>() }
    val dxfPolygonPolygons = remember { mutableListOf<Polygon>() }

    // Seeded from the view's zoom at creation, which is 10; the observer updates it afterwards,
    // and the cursor effect below is keyed on currentZoom.
    val currentZoomState = remember { mutableStateOf(mapView.model.mapViewPosition.zoomLevel.toInt()) }
    val currentZoom by currentZoomState

    // The observer fires on any position change, including pans. It mirrors the zoom into Compose
    // state, and writing an equal Int does not retrigger the cursor effect.
    DisposableEffect(mapView) {
        // The DisposableEffect lambda returns the MapViewDisposable, so its dispose runs when the
        // effect leaves the composition or mapView changes.
        val observer = MapViewObserver(mapView, currentZoomState)
        mapView.model.mapViewPosition.addObserver(observer)
        MapViewDisposable(mapView, observer)
    }

    // Reruns when the map file, theme or map type changes: old tile layers are torn down on the
    // calling thread, the new layer is opened and built on IO, and it is inserted on Main beneath
    // the overlays.
    LaunchedEffect(mapUri, themeUri, mapType) {
        val layers = mapView.layerManager.layers
        // Both rendered and downloaded tile layers are removed, so at most one tile layer remains;
        // filter collects the matches first, so the layer list is not changed while it is being
        // walked.
        val layersToRemove = layers.filter { it is TileRendererLayer || it is TileDownloadLayer }
        layersToRemove.forEach { layer ->
            layers.remove(layer)
            if (layer is TileRendererLayer) {
                // Closing the data store releases the map file; a failure here is ignored so the
                // layer is still destroyed.
                try { layer.mapDataStore.close() } catch (e: Exception) {}
            }
            layer.onDestroy()
        }
        withContext(Dispatchers.IO) {
            // Only the BASE type with both URIs set produces a tile layer; any other case yields
            // null, and the overlays are restacked with no tiles under them.
            val tileLayer: Layer? = if (mapType == MapType.BASE && mapUri != null && themeUri != null) {
                var mapDescriptor: ParcelFileDescriptor? = null
                var themeInputStream: java.io.InputStream? = null
                try {
                    mapDescriptor = context.contentResolver.openFileDescriptor(mapUri, "r")
                    themeInputStream = context.contentResolver.openInputStream(themeUri)

                    // Either open call can return null; when one fails, whatever did open is
                    // closed before giving up.
                    if (mapDescriptor != null && themeInputStream != null) {
                        // From here AutoCloseInputStream owns the descriptor and closes it when
                        // the stream is closed.
                        val mapDataStore = MapFile(ParcelFileDescriptor.AutoCloseInputStream(mapDescriptor))
                        // The cache named mapcache takes the view's tile size and overdraw factor,
                        // with a screen ratio of 1.
                        val tileCache = AndroidUtil.createTileCache(context, "mapcache", mapView.model.displayModel.tileSize, 1f, mapView.model.frameBufferModel.overdrawFactor)
                        TileRendererLayer(tileCache, mapDataStore, mapView.model.mapViewPosition, AndroidGraphicFactory.INSTANCE).apply {
                            // The theme stream is handed to StreamRenderTheme and is not closed in
                            // this function when the build succeeds.
                            setXmlRenderTheme(StreamRenderTheme("", themeInputStream))
                        }
                    } else {
                        mapDescriptor?.close(); themeInputStream?.close()
                        null
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any failure while opening or building closes both handles and yields null,
                    // so the map shows no tiles; the stack trace is printed.
                    mapDescriptor?.close(); themeInputStream?.close()
                    null
                }
            } else {
                null
            }

            // An effect cancelled before this runs on Main never adds its layer, so the layer is
            // destroyed here, which closes its data store.
            var isTileLayerAdded = false
            try {
                withContext(Dispatchers.Main) {
                    // Overlays are (re)added after the tile layer so they are drawn on top of it
                    val overlays = mutableListOf<Layer>()
                    // List order is draw order: reference polygons, reference lines, DXF polygons,
                    // DXF lines, the two tracks, the guidance line, POI markers, the three
                    // distance circles, the crosshair arms and, topmost, the zoom cursor.
                    overlays.addAll(referencePolygonPolygons)
                    overlays.addAll(referenceLinePolylines)
                    overlays.addAll(dxfPolygonPolygons)
                    overlays.addAll(dxfLinePolylines)
                    overlays.add(previousTrackPolyline)
                    overlays.add(recordingTrackPolyline)
                    overlays.add(guidanceLine)
                    overlays.addAll(poiMarkers)
                    overlays.add(circle10cm)
                    overlays.add(circle50cm)
                    overlays.add(circle1m)
                    overlays.add(precisionCrosshairH)
                    overlays.add(precisionCrosshairV)
                    overlays.add(fixedZoomCursorMarker)

                    // Each overlay is removed first so it is never in the list twice, then added
                    // back after the tile layer so it lies above the new tiles.
                    overlays.forEach { layers.remove(it) }
                    tileLayer?.let { layers.add(it) }
                    isTileLayerAdded = true
                    overlays.forEach { layers.add(it) }
                }
            } finally {
                if (!isTileLayerAdded) tileLayer?.onDestroy()
            }
        }
    }

    // Each increment of the counter recenters once, and 0 is ignored so the first composition does
    // not move the map. It reads currentLocation as it was at launch; with no location nothing
    // happens. Unlike the first-fix effect it runs directly rather than in a post and does not
    // check isExploring.
    LaunchedEffect(centerOnGpsTrigger) {
        if (centerOnGpsTrigger > 0) {
            currentLocation?.let {
                val updatedPos = LatLong(it.latitude, it.longitude)
                val adjustedPos = offset(updatedPos, mapOffsetX, mapOffsetY)

                val projection = mapView.mapViewProjection
                if (mapView.width > 0 && mapView.height > 0) {
                    val screenCenterY = mapView.height / 2.0
                    val targetScreenY = mapView.height * 0.7
                    val dy = targetScreenY - screenCenterY
                    val userPixel = projection.toPixels(adjustedPos)
                    val targetPixelPos = Point(userPixel.x, userPixel.y - dy)
                    projection.fromPixels(targetPixelPos.x, targetPixelPos.y)?.let {
                        mapView.model.mapViewPosition.center = it
                    }
                } else {
                    mapView.model.mapViewPosition.center = adjustedPos
                }

                // The zoom is only raised to 17, never lowered, so a closer zoom chosen by the
                // user is kept.
                if (mapView.model.mapViewPosition.zoomLevel < 17) {
                    mapView.model.mapViewPosition.zoomLevel = 17
                }
            }
        }
    }

    // Keyed on the offsets too, so the markers follow an offset change.
    LaunchedEffect(poiPoints, mapOffsetX, mapOffsetY) {
        // Markers are rebuilt from scratch each time, two per POI: a numbered circle and a name
        // label at the same position. They are appended to the end of the layer list, above
        // earlier overlays, until a tile reload reorders them.
        poiMarkers.forEach { mapView.layerManager.layers.remove(it) }
        poiMarkers.clear()
        poiPoints.forEach { poi ->
            val rawLatLong = LatLong(poi.location.latitude, poi.location.longitude)
            val adjustedPos = offset(rawLatLong, mapOffsetX, mapOffsetY)
            // Example: iconIndex 7 gives a blue disc reading 07; the name label is added after it,
            // so it draws above the disc.
            val circleMarker = createPoiCircleMarker(context, poi.iconIndex).apply {
                latLong = adjustedPos
            }
            val textMarker = createPoiTextMarker(context, poi.name).apply {
                latLong = adjustedPos
            }
            poiMarkers.add(circleMarker)
            poiMarkers.add(textMarker)
            mapView.layerManager.layers.add(circleMarker)
            mapView.layerManager.layers.add(textMarker)
        }
        // postInvalidate may be called from any thread and schedules a redraw so the changed
        // layers appear.
        mapView.postInvalidate()
    }

    // The remembered polyline is refilled in place rather than replaced, so it keeps its place in
    // the layer stack.
    LaunchedEffect(previousTrackPoints, mapOffsetX, mapOffsetY) {
        previousTrackPolyline.latLongs.clear()
        previousTrackPolyline.latLongs.addAll(previousTrackPoints.map { offset(it, mapOffsetX, mapOffsetY) })
        mapView.postInvalidate()
    }

    // DXF geometry is rebuilt from scratch on each change: each line becomes a gray 3 px polyline
    // and each polygon a gray outline with a faint gray fill.
    LaunchedEffect(dxfLines, dxfPolygons, mapOffsetX, mapOffsetY) {
        dxfLinePolylines.forEach { mapView.layerManager.layers.remove(it) }
        dxfPolygonPolygons.forEach { mapView.layerManager.layers.remove(it) }
        dxfLinePolylines.clear()
        dxfPolygonPolygons.clear()

        dxfLines.forEach { rawPoints ->
            val poly = createTrackPolyline(android.graphics.Color.GRAY, 3f)
            poly.latLongs.addAll(rawPoints.map { offset(it, mapOffsetX, mapOffsetY) })
            dxfLinePolylines.add(poly)
            mapView.layerManager.layers.add(poly)
        }

        dxfPolygons.forEach { rawPoints ->
            val fillAlpha = 50
            // Alpha 50 out of 255 keeps the fill faint, so the tiles under the polygon stay
            // visible.
            val fillColor = AndroidGraphicFactory.INSTANCE.createColor(fillAlpha, 128, 128, 128)

            val adjustedPoints = rawPoints.map { offset(it, mapOffsetX, mapOffsetY) }
            val poly = createReferencePolygon(adjustedPoints, fillColor, android.graphics.Color.GRAY)
            dxfPolygonPolygons.add(poly)
            mapView.layerManager.layers.add(poly)
        }

        mapView.postInvalidate()
    }

    // Same rebuild as the DXF effect, but each shape takes its stroke color, width and fill from
    // its styled entry.
    LaunchedEffect(referenceLines, referencePolygons, mapOffsetX, mapOffsetY) {
        referenceLinePolylines.forEach { mapView.layerManager.layers.remove(it) }
        referencePolygonPolygons.forEach { mapView.layerManager.layers.remove(it) }
        referenceLinePolylines.clear()
        referencePolygonPolygons.clear()

        referenceLines.forEach { styledLine ->
            val poly = createTrackPolyline(styledLine.strokeColor, styledLine.strokeWidth)
            poly.latLongs.addAll(styledLine.points.map { offset(it, mapOffsetX, mapOffsetY) })
            referenceLinePolylines.add(poly)
            mapView.layerManager.layers.add(poly)
        }

        referencePolygons.forEach { styledPoly ->
            val poly = createReferencePolygon(styledPoly.points.map { offset(it, mapOffsetX, mapOffsetY) }, styledPoly.fillColor, styledPoly.strokeColor, styledPoly.strokeWidth)
            referencePolygonPolygons.add(poly)
            mapView.layerManager.layers.add(poly)
        }
        mapView.postInvalidate()
    }

    // Updates the cursor, the recording track and the guidance line. Keying on currentZoom makes
    // the zoom cursor's visibility follow zoom changes, and keying on isExploring hides the cursor
    // on entering exploring mode.
    LaunchedEffect(currentLocation, recordingTrackPoints, destination, mapOffsetX, mapOffsetY, isExploring, currentZoom) {
        // With no fix, the last recorded point stands in for the position; with neither,
        // displayLatLong is null and the cursor parts are hidden.
        val displayLatLong = if(currentLocation != null) {
            LatLong(currentLocation.latitude, currentLocation.longitude)
        } else {
            recordingTrackPoints.lastOrNull()
        }

        if (displayLatLong != null && !isExploring) {
            val adjustedLatLong = offset(displayLatLong, mapOffsetX, mapOffsetY)

            val projection = mapView.mapViewProjection
            val pixelPos = projection.toPixels(adjustedLatLong)

            // AutoFollow Logic using Pixel safety check
            if (mapView.width > 0 && mapView.height > 0) {
                // Example: width 1080 and height 2000 give a target row of 1400 and a vertical
                // margin of 200, so the map recenters only once the user's pixel leaves x 80..1000
                // or y 1200..1600.
                val targetScreenY = mapView.height * 0.7
                val sideMargin = 80
                val vMargin = mapView.height * 0.1

                val outOfBounds =
                    (pixelPos.x < sideMargin || pixelPos.x > mapView.width - sideMargin ||
                            Math.abs(pixelPos.y - targetScreenY) > vMargin)

                if (outOfBounds) {
                    val screenCenterY = mapView.height / 2.0
                    val dy = targetScreenY - screenCenterY

                    // The recenter uses the same 70% placement as the first fix, so after a move
                    // the user sits back on the target row.
                    val targetPixelPos = Point(pixelPos.x, pixelPos.y - dy)
                    projection.fromPixels(targetPixelPos.x, targetPixelPos.y)?.let {
                        mapView.model.mapViewPosition.center = it
                    }
                }
            }

            // Draw cursor, shifted by a fixed pixel offset
            val updatedPixelPos = projection.toPixels(adjustedLatLong)
            // The pixel position is read again after any recenter above; the cursor is then drawn
            // 20 px left of and 16 px above the user's pixel, and the unshifted position is used
            // if fromPixels yields null.
            val cursorOffsetX = -20.0
            val cursorOffsetY = -16.0
            val finalCursorPos = projection.fromPixels(updatedPixelPos.x + cursorOffsetX, updatedPixelPos.y + cursorOffsetY) ?: adjustedLatLong

            // The crosshair arms run from -0.1 to +0.1 along each axis through offset, in the same
            // units offset takes for mapOffsetX and mapOffsetY.
            val crosshairHalfSize = 0.1

            val hStart = offset(finalCursorPos, -crosshairHalfSize, 0.0)
            val hEnd = offset(finalCursorPos, crosshairHalfSize, 0.0)
            precisionCrosshairH.latLongs.clear(); precisionCrosshairH.latLongs.add(hStart); precisionCrosshairH.latLongs.add(hEnd); precisionCrosshairH.setVisible(true)

            val vStart = offset(finalCursorPos, 0.0, -crosshairHalfSize)
            val vEnd = offset(finalCursorPos, 0.0, crosshairHalfSize)
            precisionCrosshairV.latLongs.clear(); precisionCrosshairV.latLongs.add(vStart); precisionCrosshairV.latLongs.add(vEnd); precisionCrosshairV.setVisible(true)

            // All three circles share the cursor position; their radii are fixed map distances, so
            // on screen they grow with zoom, while the marker bitmap keeps its 40 px size.
            circle10cm.setLatLong(finalCursorPos); circle50cm.setLatLong(finalCursorPos); circle1m.setLatLong(finalCursorPos)
            circle10cm.setVisible(true); circle50cm.setVisible(true); circle1m.setVisible(true)

            // The red dot shows only below zoom 18: visible at 17, hidden at 18 and above, where
            // the crosshair and circles remain.
            fixedZoomCursorMarker.latLong = finalCursorPos; fixedZoomCursorMarker.setVisible(currentZoom < 18)
        } else {
            // Hiding rather than removing keeps these overlays at their place in the layer stack.
            precisionCrosshairH.setVisible(false); precisionCrosshairV.setVisible(false)
            circle10cm.setVisible(false); circle50cm.setVisible(false); circle1m.setVisible(false)
            fixedZoomCursorMarker.setVisible(false)
        }

        // The recording track is refilled outside the cursor branch, so it updates even while
        // exploring or with no position.
        recordingTrackPolyline.latLongs.clear()
        recordingTrackPolyline.latLongs.addAll(recordingTrackPoints.map { offset(it, mapOffsetX, mapOffsetY) })

        // The guidance line needs a live fix; the last track point is not used here, so without a
        // fix the line is hidden.
        if (currentLocation != null && destination != null) {
            guidanceLine.latLongs.clear()
            guidanceLine.latLongs.add(offset(LatLong(currentLocation.latitude, currentLocation.longitude), mapOffsetX, mapOffsetY))
            guidanceLine.latLongs.add(offset(LatLong(destination.location.latitude, destination.location.longitude), mapOffsetX, mapOffsetY))
            guidanceLine.setVisible(true)
        } else {
            guidanceLine.setVisible(false)
        }

        mapView.postInvalidate()
    }

    // bearingTo gives the initial bearing in degrees east of true north, from -180 to 180; it is
    // recomputed on every recomposition.
    val destinationBearing = if (currentLocation != null && destination != null) {
        currentLocation.bearingTo(destination.location)
    } else null

    // The Box stacks its children in order: the map first, the exploring cross over it, and the
    // compass on top.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = { mapView },
            modifier = Modifier.fillMaxSize()
        )

        // The red cross marks the screen center, which is the point the touch listener reports
        // through onMapCenterChanged while dragging.
        if (isExploring) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Each arm reaches 20 dp from the center, so the cross is 40 dp wide and 40 dp
                // tall.
                val crosshairSize = 20.dp.toPx()
                val cx = center.x
                val cy = center.y
                drawLine(
                    color = androidx.compose.ui.graphics.Color.Red,
                    start = Offset(cx - crosshairSize, cy),
                    end = Offset(cx + crosshairSize, cy),
                    strokeWidth = 2.dp.toPx()
                )
                drawLine(
                    color = androidx.compose.ui.graphics.Color.Red,
                    start = Offset(cx, cy - crosshairSize),
                    end = Offset(cx, cy + crosshairSize),
                    strokeWidth = 2.dp.toPx()
                )
            }
        }

        // The compass is 100 dp square at the bottom left, lifted by 100 dp; the start padding
        // comes after size, so it is taken from inside that box, leaving an 84 dp wide canvas.
        CompassView(
            phoneBearing = phoneBearing,
            gpsBearing = gpsBearing,
            destinationBearing = destinationBearing,
            modifier = Modifier.size(100.dp).align(Alignment.BottomStart).offset(y = (-100).dp).padding(start = 16.dp)
        )
    }
}

/**
 * Draws a dial whose frame is turned by -phoneBearing, with a green arrow at gpsBearing and, when
 * given, a cyan line at destinationBearing, both measured inside that turned frame; all angles are
 * in degrees.
 */
@Composable
fun CompassView(
    phoneBearing: Float,
    gpsBearing: Float,
    destinationBearing: Float?,
    modifier: Modifier = Modifier
) {
    val textMeasurer = rememberTextMeasurer()
    Canvas(modifier = modifier) {
        // The dial fits the smaller side of the canvas; with the modifier from MapViewContainer
        // that is 84 dp, giving a 42 dp radius.
        val radius = size.minDimension / 2
        val center = this.center

        drawCircle(
            color = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.5f),
            radius = radius,
            center = center
        )
        drawCircle(
            color = androidx.compose.ui.graphics.Color.White,
            radius = radius,
            center = center,
            style = Stroke(width = 2.dp.toPx())
        )

        // Dial rotated by the phone heading; the GPS arrow and destination line are drawn in the rotated frame
        withTransform({ rotate(-phoneBearing, center) }) {
            // The -90 shift puts 0 degrees at the top: N becomes -90 degrees, cos 0 and sin -1, so
            // it sits straight above the center, and E at 0 degrees sits to the right.
            val directions = listOf("N" to 0f, "E" to 90f, "S" to 180f, "W" to 270f)
            directions.forEach { (label, angle) ->
                val rad = Math.toRadians(angle.toDouble() - 90).toFloat()
                // dx is the labels' distance from the center, 15 dp inside the rim, not a
                // horizontal offset.
                val dx = radius - 15.dp.toPx()
                val x = center.x + kotlin.math.cos(rad) * dx
                val y = center.y + kotlin.math.sin(rad) * dx

                val textColor = if (label == "N") androidx.compose.ui.graphics.Color.Red else androidx.compose.ui.graphics.Color.White
                val textStyle = TextStyle(color = textColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // The measured size lets topLeft center each label on its point.
                val textLayoutResult = textMeasurer.measure(text = label, style = textStyle)

                drawText(
                    textMeasurer = textMeasurer,
                    text = label,
                    topLeft = Offset(x - textLayoutResult.size.width / 2, y - textLayoutResult.size.height / 2),
                    style = textStyle
                )
            }

            // Inside the dial's frame the arrow's net screen angle is gpsBearing minus
            // phoneBearing; with both at 90 the net angle is 0 and the arrow points straight up.
            withTransform({ rotate(gpsBearing, center) }) {
                // The triangle's tip is 10 dp inside the rim and its 12 dp wide base 25 dp inside,
                // so turning the frame swings it around the rim.
                val path = Path().apply {
                    moveTo(center.x, center.y - radius + 10.dp.toPx())
                    lineTo(center.x - 6.dp.toPx(), center.y - radius + 25.dp.toPx())
                    lineTo(center.x + 6.dp.toPx(), center.y - radius + 25.dp.toPx())
                    close()
                }
                drawPath(
                    path = path,
                    color = androidx.compose.ui.graphics.Color.Green
                )
            }

            // The line runs from the center to the rim, so its screen angle is destinationBearing
            // minus phoneBearing; a negative bearing turns counterclockwise to the same spot as
            // its positive equivalent.
            destinationBearing?.let { dest ->
                withTransform({ rotate(dest, center) }) {
                    drawLine(
                        color = androidx.compose.ui.graphics.Color.Cyan,
                        start = center,
                        end = Offset(center.x, center.y - radius),
                        strokeWidth = 3.dp.toPx()
                    )
                }
            }
        }
    }
}

/**
 * Used for both arms of the crosshair; it starts hidden, so nothing draws until the cursor effect
 * sets its two points.
 */
private fun createPrecisionCrosshairPolyline(): Polyline {
    val paint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setStyle(org.mapsforge.core.graphics.Style.STROKE)
        setStrokeWidth(3f)
        setColor(android.graphics.Color.RED)
    }
    return Polyline(paint, AndroidGraphicFactory.INSTANCE).apply { setVisible(false) }
}

/**
 * Draws a 40 px red dot with a white 3 px ring into a bitmap.
 */
private fun createFixedZoomCursorMarker(): Marker {
    val size = 40
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = AndroidCanvas(bitmap)
    val paint = android.graphics.Paint().apply { isAntiAlias = true }

    paint.color = android.graphics.Color.RED
    paint.style = android.graphics.Paint.Style.FILL
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)

    paint.color = android.graphics.Color.WHITE
    paint.style = android.graphics.Paint.Style.STROKE
    paint.strokeWidth = 3f
    // The ring's radius is pulled in by 1.5, half the stroke width, so the whole stroke stays
    // inside the bitmap.
    canvas.drawCircle(size / 2f, size / 2f, (size / 2f) - 1.5f, paint)

    val markerBitmap = AndroidBitmap(bitmap)
    // The LatLong is null and the marker hidden until the cursor effect places it.
    return Marker(null, markerBitmap, -markerBitmap.width / 2, -markerBitmap.height / 2).apply { setVisible(false) }
}

/**
 * Serves the tracks, the DXF lines and the reference lines, with only color and width differing.
 */
private fun createTrackPolyline(color: Int, strokeWidth: Float): Polyline {
    val paint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setStyle(org.mapsforge.core.graphics.Style.STROKE)
        setStrokeWidth(strokeWidth)
        setColor(color)
    }
    return Polyline(paint, AndroidGraphicFactory.INSTANCE)
}

/**
 * Builds a filled polygon with a separate outline paint; the stroke width defaults to 2, which the
 * DXF polygons use. The given points are added to the polygon's own list.
 */
private fun createReferencePolygon(
    points: List<LatLong>,
    fillColor: Int,
    strokeColor: Int,
    strokeWidth: Float = 2f
): Polygon {
    val fillPaint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setStyle(org.mapsforge.core.graphics.Style.FILL)
        setColor(fillColor)
    }
    val strokePaint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setStyle(org.mapsforge.core.graphics.Style.STROKE)
        setColor(strokeColor)
        setStrokeWidth(strokeWidth)
    }
    val poly = Polygon(fillPaint, strokePaint, AndroidGraphicFactory.INSTANCE)
    poly.latLongs.addAll(points)
    return poly
}

/**
 * A 5 px cyan line; the cursor effect sets its two points, from the user to the destination.
 */
private fun createGuidanceLine(): Polyline {
    val paint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setStyle(org.mapsforge.core.graphics.Style.STROKE)
        setStrokeWidth(5f)
        setColor(android.graphics.Color.CYAN)
    }
    return Polyline(paint, AndroidGraphicFactory.INSTANCE)
}

/**
 * The fill has alpha 0, so only the ring shows; mapsforge takes a Circle's radius in metres, and
 * the position stays null until the cursor effect sets it.
 */
private fun createDistanceCircle(radiusMeters: Double, color: Int, strokeWidth: Float = 2f): Circle {
    val fillPaint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setStyle(org.mapsforge.core.graphics.Style.FILL)
        setColor(AndroidGraphicFactory.INSTANCE.createColor(0, 0, 0, 0))
    }
    val strokePaint = AndroidGraphicFactory.INSTANCE.createPaint().apply {
        setStyle(org.mapsforge.core.graphics.Style.STROKE)
        setStrokeWidth(strokeWidth)
        setColor(color)
    }
    return Circle(null, radiusMeters.toFloat(), fillPaint, strokePaint)
}

/**
 * Draws a 50 px blue disc with a white ring and a bold white number centered in it.
 */
private fun createPoiCircleMarker(context: Context, iconIndex: Int): Marker {
    val size = 50
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = AndroidCanvas(bitmap)
    val paint = android.graphics.Paint().apply { isAntiAlias = true }

    paint.color = android.graphics.Color.BLUE
    paint.style = android.graphics.Paint.Style.FILL
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)

    paint.color = android.graphics.Color.WHITE
    paint.style = android.graphics.Paint.Style.STROKE
    paint.strokeWidth = 3f
    canvas.drawCircle(size / 2f, size / 2f, (size / 2f) - 1.5f, paint)

    paint.style = android.graphics.Paint.Style.FILL
    paint.color = android.graphics.Color.WHITE
    paint.textSize = 28f
    paint.textAlign = android.graphics.Paint.Align.CENTER
    paint.typeface = Typeface.DEFAULT_BOLD

    // Ascent is negative and descent positive, so subtracting half their sum from the middle puts
    // the glyphs' vertical center at the disc's center.
    val textY = (size / 2f) - ((paint.descent() + paint.ascent()) / 2)
    // "%02d" pads to two digits: 5 gives 05 and 12 stays 12; a three-digit value is drawn in full.
    canvas.drawText(String.format("%02d", iconIndex), size / 2f, textY, paint)

    val markerBitmap = AndroidBitmap(bitmap)
    // The offsets center the bitmap on the POI position once the caller sets latLong.
    return Marker(null, markerBitmap, -markerBitmap.width / 2, -markerBitmap.height / 2)
}

/**
 * Renders the name as white text with a thin black outline, in a bitmap sized to the text plus
 * padding.
 */
private fun createPoiTextMarker(context: Context, text: String): Marker {
    val textPaint = android.graphics.Paint().apply {
        color = android.graphics.Color.WHITE
        textSize = 35f
        isAntiAlias = true
        textAlign = android.graphics.Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }

    val strokePaint = android.graphics.Paint().apply {
        color = android.graphics.Color.BLACK
        textSize = 35f
        isAntiAlias = true
        textAlign = android.graphics.Paint.Align.CENTER
        style = android.graphics.Paint.Style.STROKE
        strokeWidth = 2f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }

    val bounds = android.graphics.Rect()
    textPaint.getTextBounds(text, 0, text.length, bounds)
    // Example: text measuring 100 px wide and 25 px tall gives a 120 by 45 bitmap, with 10 px of
    // space on each side and the baseline 10 px above the bottom edge.
    val width = textPaint.measureText(text) + 20
    val height = bounds.height() + 20f

    val bitmap = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
    val canvas = AndroidCanvas(bitmap)

    val textX = width / 2f
    val textY = height - 10f
    // The black stroke goes first and the white fill over it, so the outline shows only around the
    // glyph edges.
    canvas.drawText(text, textX, textY, strokePaint)
    canvas.drawText(text, textX, textY, textPaint)

    val markerBitmap = AndroidBitmap(bitmap)
    // The x offset centers the label, and the y offset puts its bottom edge 30 px above the POI
    // point, clear of the top half of the 50 px circle marker drawn at the same spot.
    return Marker(null, markerBitmap, -markerBitmap.width / 2, -markerBitmap.height - 30)
}
