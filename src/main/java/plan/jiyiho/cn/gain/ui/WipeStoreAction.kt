/*
 * Wipes the store, switches navigation to the overview tab, then shows a fixed message.
 */
package plan.jiyiho.cn.gain.ui

import plan.jiyiho.cn.gain.data.Store

class WipeStoreAction(
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        Store.wipe()
        nav.go(Tab.OVERVIEW)
        nav.say("已清除")
    }
}
