/*
 * Stores the note exactly as typed; SaveAction trims it only when adding a new record.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

class NoteChange(private val d: MutableState<Draft>) : (String) -> Unit {
    override fun invoke(text: String) {
        d.value = d.value.copy(note = text)
    }
}
