/*
 * Integer duration constants; const val makes them compile-time constants usable wherever a
 * constant is required.
 */
package plan.jiyiho.cn.gain.ui.theme

/** 动效时长。 */
object Motion {
    const val micro = 160
    const val standard = 240
    const val short = 260
    const val sheet = 420
    const val exit = 180
    const val settle = 580
    const val considered = 480
    const val signature = 620
    const val press = 120
}
