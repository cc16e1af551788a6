/*
 * Text-change callback that stores the new value and resets the hint, so stale warnings vanish on
 * every edit.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

/** 更新 typed，并清空 hint 与 badHint */
internal class ClearTypedAction(
    private val typed: MutableState<String>,
    private val hint: MutableState<String>,
    private val badHint: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Unlike TypedChangedAction, this runs no strength check.
        typed.value = v; hint.value = ""; badHint.value = false
    }
}
