/*
 * Five navigation tabs; nav.go takes one to switch screens.
 */
package plan.jiyiho.cn.gain.ui

enum class Tab { OVERVIEW, LOG, SOURCES, STATS, SETTINGS }
