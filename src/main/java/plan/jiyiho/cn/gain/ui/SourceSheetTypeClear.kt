/*
 * Empties the target and sets the dialog state to "type", which opens the type dialog with no
 * target type.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

private class SourceSheetTypeClear(
    private val targetState: MutableState<String>,
    private val dlgState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setSourceSheetTarget(targetState, "")
        setSourceSheetDlg(dlgState, "type")
    }
}
