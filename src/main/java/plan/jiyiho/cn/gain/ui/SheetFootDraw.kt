/*
 * Draws a thin divider in the theme's rule color across the full width of the top edge of whatever
 * area it draws into.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.gain.ui.theme.Canvas

private object SheetFootDraw : (DrawScope) -> Unit {
    /**
     * Converting 1.dp to pixels through the DrawScope uses that scope's density, so the line is
     * one dp thick on any screen.
     */
    override fun invoke(drawScope: DrawScope) {
        // 1dp full-width rule along the top edge
        drawScope.drawRect(
            Canvas.rule,
            topLeft = Offset.Zero,
            size = Size(drawScope.size.width, drawScope.run { 1.dp.toPx() }),
        )
    }
}
