/*
 * Confirms the input dialog by passing the trimmed text to the OK callback, then dismissing the
 * dialog.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

private class InputDialogConfirm(
    private val onOk: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val textState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onOk(inputDialogText(textState).trim())
        onDismiss()
    }
}
