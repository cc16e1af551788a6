/*
 * Text-change callback that stores the typed amount in the shared draft after passing it through
 * digits.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

class AmountChange(private val d: MutableState<Draft>) : (String) -> Unit {
    override fun invoke(text: String) {
        d.value = d.value.copy(amount = digits(text))
    }
}
