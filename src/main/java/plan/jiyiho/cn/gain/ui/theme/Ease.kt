/*
 * Named cubic Bézier easing curves; each runs from (0,0) to (1,1), and the four arguments are the
 * x,y pairs of its two control points.
 */
package plan.jiyiho.cn.gain.ui.theme

import androidx.compose.animation.core.CubicBezierEasing

/** 缓动曲线，与 CSS `cubic-bezier(...)` 参数一致。 */
object Ease {
    val out = CubicBezierEasing(0.16f, 0.84f, 0.28f, 1.00f)
    val spring = CubicBezierEasing(0.20f, 0.96f, 0.32f, 1.00f)
    val drawer = CubicBezierEasing(0.32f, 0.72f, 0.00f, 1.00f)
    val standard = CubicBezierEasing(0.22f, 1.00f, 0.36f, 1.00f)
    /**
     * Both control-point y values are 0, so motion starts slowly and accelerates into the end.
     */
    val exit = CubicBezierEasing(0.70f, 0.00f, 0.84f, 0.00f)
    val inOut = CubicBezierEasing(0.65f, 0.00f, 0.35f, 1.00f)
}
