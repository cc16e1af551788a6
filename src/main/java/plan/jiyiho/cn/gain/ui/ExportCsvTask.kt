/*
 * Turns the ledger into CSV text, encodes it as UTF-8 and writes it to the chosen Uri. It then
 * reports the record count or a generic failure.
 */
package plan.jiyiho.cn.gain.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.gain.data.Store

/** 把账本拍扁成表，整份写下去。 */
class ExportCsvTask(
    private val nav: Nav,
    private val busy: MutableState<String>,
    private val ctx: Context,
    private val uri: Uri,
) {
    suspend fun run() {
        setBusy(busy, "正在写入 CSV…")
        // Failures while building or writing are caught here, so the status text after it is set
        // in every case.
        val ok = runCatching {
            val out = csvText().toByteArray(Charsets.UTF_8)
            writeThrough(ctx, uri, out)
        }.isSuccess
        setBusy(busy, "")
        nav.say(if (ok) "已导出 CSV · ${Store.gains.size} 笔" else "导出失败，换个位置再试")
    }
}
