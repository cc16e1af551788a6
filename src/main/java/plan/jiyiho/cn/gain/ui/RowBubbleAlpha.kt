/*
 * Keeps a graphics layer fully transparent while the shared size state has zero width, and makes
 * it opaque once a positive width is stored.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.IntSize

class RowBubbleAlpha(
    private val sz: MutableState<IntSize>
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Invisible until a size has been measured.
        graphicsLayer.alpha = if (sz.value.width > 0) 1f else 0f
    }
}
