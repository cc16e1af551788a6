/*
 * Flips the kind-manager flag, which decides whether tapping a kind edits it or selects it.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

private class SourceSheetKindMgrToggle(
    private val kindMgrState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setSourceSheetKindMgr(kindMgrState, !sourceSheetKindMgr(kindMgrState))
    }
}
