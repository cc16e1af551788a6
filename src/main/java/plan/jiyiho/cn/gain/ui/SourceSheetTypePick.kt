/*
 * Records the tapped type as the target and sets the dialog state to "type", which opens the type
 * dialog for that type.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

private class SourceSheetTypePick(
    private val targetState: MutableState<String>,
    private val dlgState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setSourceSheetTarget(targetState, it)
        setSourceSheetDlg(dlgState, "type")
    }
}
