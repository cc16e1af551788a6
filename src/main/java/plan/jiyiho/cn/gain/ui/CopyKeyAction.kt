/*
 * Copies whatever shown currently holds to the clipboard as plain text, even an empty string, then
 * confirms with nav.say.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/** 复制当前 shown 密钥到剪贴板并提示 */
internal class CopyKeyAction(
    private val clipboard: ClipboardManager,
    private val nav: Nav,
    private val shown: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(shown.value))
        nav.say("密钥已复制到剪贴板")
    }
}
