/*
 * Pairs a label and a callback with two style flags, both false by default.
 */
package plan.jiyiho.cn.gain.ui

data class Action(
    val label: String,
    val danger: Boolean = false,
    val accent: Boolean = false,
    val fn: () -> Unit
)
