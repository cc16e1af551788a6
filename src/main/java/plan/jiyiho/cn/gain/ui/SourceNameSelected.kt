/*
 * Finds a live source by its display name and puts its id and first type into the draft.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.gain.data.Store

class SourceNameSelected(private val d: MutableState<Draft>) : (String) -> Unit {
    override fun invoke(name: String) {
        // With duplicate names, the first live match wins.
        val s = Store.live().firstOrNull {
            it.name == name
        }
        // An unknown name leaves the draft unchanged; a source with no types uses its name as the
        // type.
        if (s != null) {
            d.value = d.value.copy(sourceId = s.id, type = s.types.firstOrNull() ?: s.name)
        }
    }
}
