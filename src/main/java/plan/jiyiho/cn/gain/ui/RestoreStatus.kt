/*
 * Undo callback that sets the captured gain's status back to the string it held before.
 */
package plan.jiyiho.cn.gain.ui

import plan.jiyiho.cn.gain.data.Gain
import plan.jiyiho.cn.gain.data.Store

class RestoreStatus(private val g: Gain, private val before: String) : () -> Unit {
    override fun invoke() {
        Store.setStatus(g.id, before)
    }
}
