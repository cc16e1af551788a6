/*
 * Black at fixed opacities, where the alpha byte over 255 gives the percent in the name, e.g. 0xEB
 * = 235/255 ≈ 92%.
 */
package plan.jiyiho.cn.gain.ui.theme

import androidx.compose.ui.graphics.Color

/** 墨阶：黑色按不透明度分档，数字为百分比。 */
object Ink {
    val black92 = Color(0xEB000000)
    val black93 = Color(0xED000000)
    val black86 = Color(0xDB000000)
    val black75 = Color(0xBF000000)
    val black55 = Color(0x8C000000)
    val black38 = Color(0x61000000)
    val black16 = Color(0x29000000)
    val black08 = Color(0x14000000)
    val black06 = Color(0x0F000000)
}
