/*
 * Undo callback that hands the captured removed gains back to Store.restore in a single call.
 */
package plan.jiyiho.cn.gain.ui

import plan.jiyiho.cn.gain.data.Gain
import plan.jiyiho.cn.gain.data.Store

class RestoreGains(private val gone: List<Gain>) : () -> Unit {
    override fun invoke() {
        Store.restore(gone)
    }
}
