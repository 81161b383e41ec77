// Stand-in for androidx.activity.compose.setContent (Compose for Android is not served). The
// composition runs in Compose Desktop's ImageComposeScene on the main thread: it recomposes when
// snapshot state changes, its frames are drawn over the views beneath it, and it takes the touches
// that a composable claims. Other touches reach the views beneath (AndroidView puts them there).
package androidx.activity.compose

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.viewinterop.LocalViewContainer
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat

/**
 * Unlike the library's setContent, this one has no parent CompositionContext parameter and never
 * reuses an existing ComposeView. Each call builds a new root with the view layer below and the
 * host above it.
 */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val views = FrameLayout(this)
    val root = FrameLayout(this)
    root.addView(views)
    root.addView(ComposeHostView(this, views, content))
    setContentView(root)
}

internal class ComposeHostView(
    context: Context,
    views: ViewGroup,
    content: @Composable () -> Unit
) : View(context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    internal var scene: ImageComposeScene? = null
        private set
    /** The latest frame, as PNG. */
    internal var framePng: ByteArray? = null
        private set
    private var frame: Bitmap? = null
    private var renderPosted = false
    private var pressUnclaimed = false
    private val render = Runnable {
        renderPosted = false
        renderFrame()
    }
    private val writeObserver = Snapshot.registerGlobalWriteObserver { requestRender(0) }

    // The root sees a press after every composable under it, so an unconsumed press is one that
    // no composable took.
    private val hostedContent: @Composable () -> Unit = {
        CompositionLocalProvider(LocalContext provides context, LocalViewContainer provides views) {
            Box(Modifier.fillMaxSize().pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        if (event.type == PointerEventType.Press && event.changes.none { it.isConsumed }) {
                            pressUnclaimed = true
                        }
                    }
                }
            }) { content() }
        }
    }

    private fun requestRender(delayMillis: Long) {
        if (renderPosted && delayMillis > 0) return
        mainHandler.removeCallbacks(render)
        renderPosted = true
        mainHandler.postDelayed(render, delayMillis)
    }

    private fun renderFrame() {
        if (width == 0 || height == 0) return
        val constraints = Constraints.fixed(width, height)
        val s = scene ?: ImageComposeScene(
            width, height, Density(resources.displayMetrics.density), Dispatchers.Main, hostedContent
        ).also { scene = it }
        if (s.constraints != constraints) s.constraints = constraints
        Snapshot.sendApplyNotifications()
        val png = s.render(System.nanoTime()).encodeToData(EncodedImageFormat.PNG)!!.bytes
        framePng = png
        frame = BitmapFactory.decodeByteArray(png, 0, png.size)
        invalidate()
        // Animations go on frame by frame.
        if (s.hasInvalidations()) requestRender(16)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = requestRender(0)

    override fun onDraw(canvas: Canvas) {
        frame?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val s = scene ?: return false
        val eventType = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> PointerEventType.Press
            MotionEvent.ACTION_MOVE -> PointerEventType.Move
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> PointerEventType.Release
            else -> return true
        }
        val position = Offset(event.x, event.y)
        pressUnclaimed = false
        s.sendPointerEvent(eventType = eventType, position = position, type = PointerType.Touch)
        requestRender(0)
        if (!pressUnclaimed) return true
        // Let the views beneath take this gesture, and end it in the scene.
        s.sendPointerEvent(eventType = PointerEventType.Release, position = position, type = PointerType.Touch)
        return false
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mainHandler.removeCallbacks(render)
        writeObserver.dispose()
        scene?.close()
    }
}
