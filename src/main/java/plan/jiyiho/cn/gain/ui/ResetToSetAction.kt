/*
 * Does the same reset as ResetToInAction but targets the set pane, so key entry starts empty with
 * no warning shown.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

/** 清空输入态并切到 set 面板 */
internal class ResetToSetAction(
    private val typed: MutableState<String>,
    private val hint: MutableState<String>,
    private val badHint: MutableState<Boolean>,
    private val pane: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        typed.value = ""; hint.value = ""; badHint.value = false; pane.value = "set"
    }
}
