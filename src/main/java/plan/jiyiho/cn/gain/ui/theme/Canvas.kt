/*
 * Fixed opaque canvas colors; GainTheme maps them onto the background, surface, outline and error
 * roles.
 */
package plan.jiyiho.cn.gain.ui.theme

import androidx.compose.ui.graphics.Color

/** 画布色：纸白 / 底色 / 描边 / 警示红。 */
object Canvas {
    val paper = Color(0xFFFFFFFF)
    val base = Color(0xFFF4F5F6)
    val rule = Color(0xFFE6E7E9)
    val danger = Color(0xFFB3261E)
}
