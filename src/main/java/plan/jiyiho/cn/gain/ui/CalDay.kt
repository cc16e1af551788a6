/*
 * Data holder for an Int day with two Double values, got and pen, and three Boolean flags;
 * equality compares all six fields.
 */
package plan.jiyiho.cn.gain.ui

data class CalDay(
    val day: Int, val got: Double, val pen: Double,
    val out: Boolean, val inert: Boolean, val today: Boolean,
)
