/*
 * Callback that closes the year popover by setting nav.yearPop to null.
 */
package plan.jiyiho.cn.gain

import plan.jiyiho.cn.gain.ui.Nav

class ClearYearPopAction(
    private val nav: Nav
) : () -> Unit {
    override fun invoke() {
        nav.yearPop = null
    }
}
