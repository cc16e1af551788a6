/*
 * Sets the settings screen's password pane state to the value "out" when invoked.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

private class PwPaneOutAction(
    private val pwPaneState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        pwPaneState.setSettingsScreenPwPane("out")
    }
}
