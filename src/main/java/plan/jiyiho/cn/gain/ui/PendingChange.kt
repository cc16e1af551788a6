/*
 * Turns a selection index into the draft's pending flag: index 1 sets it, and any other index
 * clears it.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

class PendingChange(private val d: MutableState<Draft>) : (Int) -> Unit {
    override fun invoke(index: Int) {
        d.value = d.value.copy(pending = index == 1)
    }
}
