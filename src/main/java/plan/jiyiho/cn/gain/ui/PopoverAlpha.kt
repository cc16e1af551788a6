/*
 * Hides a graphics layer until the shared size state holds a positive width, as PopoverSize can
 * store after layout; alpha is either 1 or 0.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.IntSize

class PopoverAlpha(private val sz: MutableState<IntSize>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Invisible until a size has been measured.
        graphicsLayer.alpha = if (sz.value.width > 0) 1f else 0f
    }
}
