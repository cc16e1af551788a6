/*
 * Callback that switches navigation to the stats tab, then resets its inner sub-tab to index 0.
 */
package plan.jiyiho.cn.gain.ui

class GoToStats(private val nav: Nav) : () -> Unit {
    override fun invoke() {
        nav.go(Tab.STATS)
        nav.statsTab = 0
    }
}
