/*
 * Type scale in sp, plus em tracking and weights; GainTypography in Theme is built from part of
 * it.
 */
package plan.jiyiho.cn.gain.ui.theme

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** 字阶。 */
object Type {
    val hero = 54.sp
    val display = 44.sp
    val year = 32.sp
    val pending = 25.sp
    val detail = 22.sp
    val amount = 17.sp
    val title = 19.sp
    val body = 15.sp
    val control = 14.sp
    val label = 13.sp
    val micro = 11.sp

    // 字间距，em 单位。
    val heroTracking = -0.035f
    val amountTracking = -0.015f
    val amountWeight = FontWeight(600)
    val heroWeight = FontWeight(500)
    val labelWeight = FontWeight(600)
}
