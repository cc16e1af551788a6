/*
 * Reads everything behind the chosen Uri into memory. Any exception, or a stream that cannot be
 * opened, yields null.
 */
package plan.jiyiho.cn.gain.ui

import android.content.Context
import android.net.Uri
import kotlin.io.use

/** 把用户挑中的文件读回字节。 */
class BackupReader(private val ctx: Context, private val uri: Uri) {
    suspend operator fun invoke(): ByteArray? = // 读坏了只回 null，提示由调用方写
        runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
}
