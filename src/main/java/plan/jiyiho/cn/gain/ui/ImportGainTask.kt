/*
 * Starts a backup import. It reads the chosen file on the IO dispatcher and turns down unreadable
 * or non-backup content with a message. Otherwise it keeps the raw bytes and opens the password
 * pane with "in".
 */
package plan.jiyiho.cn.gain.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.gain.data.Crypto

/** 读备份文件；确认是 .gain 备份后暂存密文，打开口令面板。 */
class ImportGainTask(
    private val nav: Nav,
    private val busy: MutableState<String>,
    private val ctx: Context,
    private val uri: Uri,
    private val cipher: MutableState<ByteArray?>,
    private val pwPane: MutableState<String>,
) {
    suspend fun run() {
        setBusy(busy, "正在读取备份…")
        val bs = withContext(Dispatchers.IO) { BackupReader(ctx, uri)() }
        setBusy(busy, "")
        // Null is checked first, so isBackupFile only ever gets real bytes.
        when {
            bs == null -> nav.say("这个文件读不出来")
            !Crypto.isBackupFile(bs) -> nav.say("这不是 Gain 的 .gain 备份文件")
            else -> {
                // The bytes are stored before the pane state changes.
                setCipher(cipher, bs)
                setPwPane(pwPane, "in")
            }
        }
    }
}
