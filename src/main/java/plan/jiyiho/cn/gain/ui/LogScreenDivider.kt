/*
 * A draw lambda that paints a faint 1dp line just inside the bottom edge of the area it draws on.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

val LogScreenDivider: DrawScope.() -> Unit = {
    val h = 1.dp.toPx()
    drawRect(Color(0x0D000000), topLeft = Offset(0f, size.height - h), size = Size(size.width, h))
}
