/*
 * Writes the measured layout size into shared state on each call, where an alpha reader such as
 * PopoverAlpha can see a positive width.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize

class PopoverSize(private val sz: MutableState<IntSize>) : (LayoutCoordinates) -> Unit {
    override fun invoke(layoutCoordinates: LayoutCoordinates) {
        sz.value = layoutCoordinates.size
    }
}
