/*
 * Copies the layout's measured size into shared state on every call, so a reader such as
 * RowBubbleAlpha sees the latest measurement.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize

class RowBubbleSize(private val sz: MutableState<IntSize>) : (LayoutCoordinates) -> Unit {
    override fun invoke(layoutCoordinates: LayoutCoordinates) {
        sz.value = layoutCoordinates.size
    }
}
