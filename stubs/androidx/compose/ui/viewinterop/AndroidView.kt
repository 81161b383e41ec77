// Stand-in for Compose for Android's AndroidView (not served): the view that the factory makes,
// once, goes into the activity's view tree beneath the Compose layer, laid out to this
// composable's bounds.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext

/** The view group beneath the Compose layer, given by setContent. */
internal val LocalViewContainer = staticCompositionLocalOf<ViewGroup> { error("no view container") }

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val container = LocalViewContainer.current
    val view = remember { factory(context) }
    DisposableEffect(view) {
        container.addView(view)
        onDispose { container.removeView(view) }
    }
    Box(modifier.onGloballyPositioned { coordinates ->
        val bounds = coordinates.boundsInRoot()
        val params = FrameLayout.LayoutParams(bounds.width.toInt(), bounds.height.toInt())
        params.leftMargin = bounds.left.toInt()
        params.topMargin = bounds.top.toInt()
        val old = view.layoutParams as? FrameLayout.LayoutParams
        if (old == null || old.width != params.width || old.height != params.height ||
            old.leftMargin != params.leftMargin || old.topMargin != params.topMargin) {
            view.layoutParams = params
        }
    })
}
