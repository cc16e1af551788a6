/*
 * Stores the chosen type in the draft without checking it against the source's types.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

class TypeChange(private val d: MutableState<Draft>) : (String) -> Unit {
    override fun invoke(type: String) {
        d.value = d.value.copy(type = type)
    }
}
