/*
 * Fixed dp sizes for page padding, the tab bar, the FAB and the side rail.
 */
package plan.jiyiho.cn.gain.ui.theme

import androidx.compose.ui.unit.dp

/** 固定骨架尺寸。 */
object Layout {
    /**
     * Same value as Space.pagePadMobile but a separate declaration, so changing one leaves the
     * other as it is.
     */
    val pagePadMobile = 26.dp
    val pagePadDesktop = 40.dp
    val tabBarHeight = 67.dp
    val fabDisc = 52.dp         // FAB 圆片直径
    val fabOverhang = 25.dp
    val railWidth = 212.dp
    val railCollapsedWidth = 76.dp
}
