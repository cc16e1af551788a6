/*
 * Writes each edit of the input dialog's text field into the shared text state.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

private class InputDialogTextChange(
    private val textState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setInputDialogText(textState, it)
    }
}
