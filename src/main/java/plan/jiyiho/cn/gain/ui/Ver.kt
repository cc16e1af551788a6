/*
 * Pairs a name string with a Long code, compared by value.
 */
package plan.jiyiho.cn.gain.ui

internal data class Ver(val name: String, val code: Long)
