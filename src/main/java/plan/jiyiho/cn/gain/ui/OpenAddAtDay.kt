/*
 * Callback that opens the add screen at the ISO date built from the captured year and month. The
 * day comes from whatever nav.calDay holds when the callback is invoked, not when it is built.
 */
package plan.jiyiho.cn.gain.ui

import plan.jiyiho.cn.gain.data.DateUtil

class OpenAddAtDay(private val nav: Nav, private val y: Int, private val m: Int) : () -> Unit {
    override fun invoke() {
        nav.openAddAt(DateUtil.iso(y, m, nav.calDay))
    }
}
