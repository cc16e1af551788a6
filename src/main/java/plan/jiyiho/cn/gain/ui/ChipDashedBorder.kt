/*
 * Draws a dashed rounded-rectangle outline with a 1dp stroke in the theme's rule colour, using a
 * 19dp corner radius, over the draw area.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.gain.ui.theme.Canvas

object ChipDashedBorder : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        val sw = with(drawScope) { 1.dp.toPx() }
        val chipRadius = with(drawScope) { 19.dp.toPx() }
        // Half the stroke width moves the stroke's centre line inward, and the radius shrinks to
        // match; at density 2, sw is 2px, inset 1px and radius 38px becomes 37px.
        val inset = sw / 2f
        val dash = PathEffect.dashPathEffect(
            floatArrayOf(with(drawScope) { 4.dp.toPx() }, with(drawScope) { 3.dp.toPx() }), 
            sw
        )
        drawScope.drawRoundRect(
            color = Canvas.rule,
            topLeft = Offset(inset, inset),
            cornerRadius = CornerRadius(chipRadius - inset),
            style = Stroke(width = sw, pathEffect = dash)
        )
    }
}
