/*
 * Handles edits to the first password field by storing the new text and clearing any error, so an
 * old message goes away as soon as the user types.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

private class PwDialogP1Changed(
    private val p1State: MutableState<String>,
    private val errState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        p1State.setPwDialogP1(value)
        errState.setPwDialogErr("")
    }
}
