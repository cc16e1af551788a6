/*
 * Handles edits to the second password field by storing the new text and clearing any error, so an
 * old message goes away as soon as the user types.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

private class PwDialogP2Changed(
    private val p2State: MutableState<String>,
    private val errState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        p2State.setPwDialogP2(value)
        errState.setPwDialogErr("")
    }
}
