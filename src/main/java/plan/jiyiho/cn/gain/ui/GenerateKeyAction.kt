/*
 * Replaces shown with a fresh Cloud.gen() key and switches to the code pane, overwriting any key
 * shown before.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.gain.data.Cloud

/** 生成新密钥写入 shown，并切到 code 面板 */
internal class GenerateKeyAction(
    private val shown: MutableState<String>,
    private val pane: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        shown.value = Cloud.gen(); pane.value = "code"
    }
}
