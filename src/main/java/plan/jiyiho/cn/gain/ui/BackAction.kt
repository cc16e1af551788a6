/*
 * Acts as a no-argument back callback: it closes the sheet or steps back, depending on the current
 * pane value.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.gain.data.Cloud

/** 在 menu 面板时关闭，否则返回上一级 */
internal class BackAction(
    private val onDismiss: () -> Unit,
    private val pane: MutableState<String>,
    private val typed: MutableState<String>,
    private val hint: MutableState<String>,
    private val badHint: MutableState<Boolean>,
    private val snap: MutableState<Cloud.Snapshot?>,
) : () -> Unit {
    override fun invoke() {
        // Only the exact string "menu" dismisses the sheet; every other pane, unknown ones
        // included, goes through back.
        if (pane.value == "menu") onDismiss() else back(pane, typed, hint, badHint, snap)
    }
}
