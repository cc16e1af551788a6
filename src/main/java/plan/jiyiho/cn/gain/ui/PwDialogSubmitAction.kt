/*
 * Checks the password dialog's fields and, if they pass, runs onSubmit in a coroutine while a busy
 * flag is held. On success the dialog closes; otherwise the returned message is shown.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PwDialogSubmitAction(
    private val twice: Boolean,
    private val scope: CoroutineScope,
    private val p1State: MutableState<String>,
    private val p2State: MutableState<String>,
    private val errState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val onSubmit: suspend (String) -> String?,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Length is checked before the match, so a 5-character entry gets the too-short message
        // even if both fields differ. The match is only checked when twice is true, and an empty
        // string means the input is valid.
        errState.setPwDialogErr(when {
            p1State.getPwDialogP1().length < 8 -> "太短了，至少 8 位。"
            twice && p1State.getPwDialogP1() != p2State.getPwDialogP2() -> "两次输的不一样。"
            else -> ""
        })
        // Any non-empty message stops here without launching onSubmit.
        if (errState.getPwDialogErr().isNotEmpty()) return
        busyState.setPwDialogBusy(true)
        scope.launch {
            // A null result means success; otherwise it is the error message to show
            val e = onSubmit(p1State.getPwDialogP1())
            // Busy is cleared once onSubmit returns, before either outcome is handled.
            busyState.setPwDialogBusy(false)
            // The entered text stays in the fields when an error comes back.
            if (e == null) onDismiss()
            else errState.setPwDialogErr(e)
        }
    }
}
