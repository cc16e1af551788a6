/*
 * Renames type cur in the edited source to the first entry of rest through the store, then removes
 * cur from the local type list.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.gain.data.Source
import plan.jiyiho.cn.gain.data.Store

class SourceSheetRenameType(
    private val editing: Source?,
    private val cur: String,
    private val rest: List<String>,
    private val typesState: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // Requires a non-null editing source and a non-empty rest, because first() throws on an
        // empty list.
        Store.renameTypeInSource(editing!!.id, cur, rest.first())
        setSourceSheetTypes(typesState, sourceSheetTypes(typesState).filter { it != cur })
    }
}
