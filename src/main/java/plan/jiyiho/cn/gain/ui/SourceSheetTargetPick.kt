/*
 * Handles a tap on a kind. In manager mode it records the kind as the target and opens the kind
 * dialog. Otherwise it makes that kind the sheet's selected kind.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

private class SourceSheetTargetPick(
    private val kindMgrState: MutableState<Boolean>,
    private val targetState: MutableState<String>,
    private val dlgState: MutableState<String>,
    private val kindState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // The kind-manager flag is flipped by the toggle callback, so the same tap either edits or
        // selects depending on it.
        if (sourceSheetKindMgr(kindMgrState)) {
            setSourceSheetTarget(targetState, it)
            setSourceSheetDlg(dlgState, "kind")
        } else {
            setSourceSheetKind(kindState, it)
        }
    }
}
