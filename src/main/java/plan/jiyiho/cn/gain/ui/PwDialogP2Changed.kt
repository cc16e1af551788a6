package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

private class PwDialogP2Changed(
    private val p2Delegate: MutableState<String>,
    private val errDelegate: MutableState<String>,
) : (String) -> Unit {
    /**
     * Editing either field clears the error, just as the first field does.
     */
    override fun invoke(value: String) {
        p2Delegate.setPwDialogP2(value)
        errDelegate.setPwDialogErr("")
    }
}
