/*
 * Stores each raw keystroke value, then grades the trimmed text to pick a strength hint and set
 * badHint.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.gain.data.Cloud

/** 随键入更新 typed，并给出密钥强度提示 */
internal class TypedChangedAction(
    private val typed: MutableState<String>,
    private val badHint: MutableState<Boolean>,
    private val hint: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        typed.value = v
        val t = v.trim()
        badHint.value = false
        // Checks run in order: empty, under 8, under 12, weak, then strong. For example, a
        // 10-character key gets the "short" message without calling Cloud.weak.
        hint.value = when {
            t.isEmpty() -> "区分大小写，换设备时必须一字不差地再输一遍。"
            t.length < 8 -> "太短了，至少 8 位。"
            t.length < 12 -> "能用，但偏短——越长越安全。"
            Cloud.weak(t) -> "这把太常见，别人更容易猜到。"
            else -> "强度不错，收好这把钥匙。"
        }
        // Flags any non-empty key under 12 characters or rated weak. A key of 8 to 11 characters
        // is usable but still flagged.
        badHint.value = t.isNotEmpty() && (t.length < 12 || Cloud.weak(t))
    }
}
