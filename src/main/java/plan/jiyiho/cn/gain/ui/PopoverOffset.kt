/*
 * Returns a fixed offset by rounding the stored x and y and ignoring density, so both must already
 * be pixels; (12.5, -3.4) gives (13, -3).
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

class PopoverOffset(
    private val x: Float,
    private val y: Float
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        return IntOffset(x.roundToInt(), y.roundToInt())
    }
}
