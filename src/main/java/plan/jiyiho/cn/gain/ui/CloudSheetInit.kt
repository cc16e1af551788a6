/*
 * Suspends while probing the stored key. On failure it closes the sheet and shows the probe's
 * message; on success it fills snap and shown and opens the rev pane.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.gain.data.Cloud

/** 用当前密钥探测云端备份：失败则关闭并提示，成功则进入 rev 面板 */
internal suspend fun cloudSheetInit(
    onDismiss: () -> Unit,
    nav: Nav,
    busy: MutableState<Boolean>,
    snap: MutableState<Cloud.Snapshot?>,
    shown: MutableState<String>,
    pane: MutableState<String>,
) {
    val code = Cloud.code()
    val (sn, msg) = Cloud.probe(code)
    // busy is cleared before the branch, so both outcomes leave it false.
    busy.value = false
    if (sn == null) { onDismiss(); nav.say(msg); return }
    snap.value = sn; shown.value = code; pane.value = "rev"
}
