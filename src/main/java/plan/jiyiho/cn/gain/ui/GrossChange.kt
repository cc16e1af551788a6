/*
 * Stores the typed gross value in the draft, passed through digits like the amount.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

class GrossChange(private val d: MutableState<Draft>) : (String) -> Unit {
    override fun invoke(text: String) {
        d.value = d.value.copy(gross = digits(text))
    }
}
