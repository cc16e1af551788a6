/*
 * Tells the store to drop the kind held in the target state, passing k, and keeps the sheet's
 * selected kind valid.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.gain.data.Store

class SourceSheetDropKind(
    private val k: String,
    private val targetState: MutableState<String>,
    private val kindState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        Store.dropKind(sourceSheetTarget(targetState), k)
        // If the sheet's selected kind is the dropped target, the selection switches to k so it
        // does not point at a removed kind.
        if (sourceSheetKind(kindState) == sourceSheetTarget(targetState)) setSourceSheetKind(kindState, k)
    }
}
