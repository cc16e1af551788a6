/*
 * Removes type cur from the edited source in the store and from the sheet's local type list.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.gain.data.Source
import plan.jiyiho.cn.gain.data.Store

class SourceSheetDropType(
    private val editing: Source?,
    private val cur: String,
    private val typesState: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // editing must be non-null here, because !! throws before the store changes.
        Store.dropType(editing!!.id, cur)
        setSourceSheetTypes(typesState, sourceSheetTypes(typesState).filter { it != cur })
    }
}
