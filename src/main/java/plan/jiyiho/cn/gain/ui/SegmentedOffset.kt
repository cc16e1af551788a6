/*
 * Supplies a horizontal-only pixel offset of shiftPx, ignoring density; the vertical part is
 * always zero.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

class SegmentedOffset(private val shiftPx: Int) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        return IntOffset(shiftPx, 0)
    }
}
