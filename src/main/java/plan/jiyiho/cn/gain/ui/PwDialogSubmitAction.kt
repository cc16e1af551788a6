package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PwDialogSubmitAction(
    private val twice: Boolean,
    private val scope: CoroutineScope,
    private val p1Delegate: MutableState<String>,
    private val p2Delegate: MutableState<String>,
    private val errDelegate: MutableState<String>,
    private val busyDelegate: MutableState<Boolean>,
    private val onSubmit: suspend (String) -> String?,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    /**
     * The checks run in order, length first and then the match, so only the first failure shows.
     */
    override fun invoke() {
        errDelegate.setPwDialogErr(when {
            // Length counts UTF-16 chars, so 7 chars fails and 8 passes.
            p1Delegate.getPwDialogP1().length < 8 -> "太短了，至少 8 位。"
            // The match check runs only when twice is set.
            twice && p1Delegate.getPwDialogP1() != p2Delegate.getPwDialogP2() -> "两次输的不一样。"
            else -> ""
        })
        // On a failed check this returns before busy is set or onSubmit runs.
        if (errDelegate.getPwDialogErr().isNotEmpty()) return
        busyDelegate.setPwDialogBusy(true)
        scope.launch {
            // A null result means success; otherwise it is the error message to show
            val e = onSubmit(p1Delegate.getPwDialogP1())
            // Busy is cleared on both outcomes, before dismissing or showing the error.
            busyDelegate.setPwDialogBusy(false)
            if (e == null) onDismiss()
            else errDelegate.setPwDialogErr(e)
        }
    }
}
