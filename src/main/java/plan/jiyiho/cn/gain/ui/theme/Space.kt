/*
 * Spacing scale in dp; unit is a 4.dp step, but values such as 26, 15 and 22 are not multiples of
 * it.
 */
package plan.jiyiho.cn.gain.ui.theme

import androidx.compose.ui.unit.dp

/** 间距。 */
object Space {
    val unit = 4.dp
    val pagePadMobile = 26.dp
    val pagePadDesktop = 40.dp
    val rowPadY = 15.dp
    val chipGap = 8.dp
    val sectionGap = 22.dp
}
