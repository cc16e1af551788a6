/*
 * Empties the target and sets the dialog state to "kind", which opens the kind dialog with no
 * target selected.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

private class SourceSheetTargetClear(
    private val targetState: MutableState<String>,
    private val dlgState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setSourceSheetTarget(targetState, "")
        setSourceSheetDlg(dlgState, "kind")
    }
}
