/*
 * Gathers string keys for UI icons as compile-time constants, each value being its constant's name
 * in lowercase.
 */
package plan.jiyiho.cn.gain.ui

object Icon {
    const val OVERVIEW = "overview"
    const val CLOSE = "close"
    const val PLUS = "plus"
    const val CLOCK = "clock"
    const val TRASH = "trash"
    const val PEN = "pen"
    const val CHEVRON = "chevron"
    const val STATS = "stats"
    const val SETTINGS = "settings"
    const val SOURCES = "sources"
    const val LOG = "log"
    const val CHECK = "check"
}
