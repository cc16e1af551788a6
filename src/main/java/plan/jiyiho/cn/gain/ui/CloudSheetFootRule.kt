/*
 * Draws a one-dp rule in the theme's rule colour across the full width, at the top edge.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import plan.jiyiho.cn.gain.ui.theme.Canvas

private object CloudSheetFootRule : (DrawScope) -> Unit {
    override fun invoke(drawBehind: DrawScope) {
        // Dp.toPx needs the DrawScope's density, hence the with block; at density 3 the rule is 3
        // px tall.
        val ruleHeight = with(drawBehind) { Dp(1f).toPx() }
        drawBehind.drawRect(
            Canvas.rule,
            Offset.Zero,
            Size(drawBehind.size.width, ruleHeight),
        )
    }
}
