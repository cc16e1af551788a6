/*
 * Draws a full-width strip 1dp tall, converted to pixels with the scope's density, for any place
 * that takes a DrawScope lambda such as drawBehind.
 */
package plan.jiyiho.cn.gain

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.gain.ui.theme.Ink

/** 在顶部绘制 1dp 高的半透明黑色分割线。 */
object BottomBarDivider : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        val h = with(scope) { 1.dp.toPx() }
        scope.drawRect(Ink.black06, Offset.Zero, Size(scope.size.width, h))
    }
}
