/*
 * Writes encrypted backup bytes that were built beforehand to the chosen Uri. It sets a status
 * text around the write, then reports the record count or the failure's reason.
 */
package plan.jiyiho.cn.gain.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.gain.data.Store

/** 把加密备份的字节写到选定位置，写不进去就如实说原因。 */
class ExportGainTask(
    private val nav: Nav,
    private val busy: MutableState<String>,
    private val ctx: Context,
    private val uri: Uri,
    private val bytes: ByteArray,
) {
    suspend fun run() {
        setBusy(busy, "正在写出备份…")
        // err 为 null 是成功，否则是失败原因
        val err = runCatching { writeThrough(ctx, uri, bytes) }.exceptionOrNull()?.let { it.message ?: "写不进去" }
        setBusy(busy, "")
        nav.say(if (err == null) "已导出加密备份 · ${Store.gains.size} 笔，口令记得单独存" else "导出失败 · $err")
    }
}
