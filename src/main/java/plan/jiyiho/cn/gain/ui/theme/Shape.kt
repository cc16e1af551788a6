/*
 * Corner radii in dp, ranging from a square hero (0) to fully rounded chips.
 */
package plan.jiyiho.cn.gain.ui.theme

import androidx.compose.ui.unit.dp

/** 圆角。 */
object Shape {
    val hero = 0.dp
    val sheetTop = 26.dp
    val frameMobile = 44.dp
    val frameDesktop = 12.dp
    val popover = 16.dp
    val bubble = 13.dp
    val chip = 999.dp           // 胶囊 pill
    val button = 14.dp
    val track = 2.dp
}
