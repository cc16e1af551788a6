/*
 * A process-wide update checker whose Compose state the UI reads directly. init must run first: it
 * opens the preferences store and reads the installed long version code, and until then
 * cardVisible stays false and autoCheck does nothing. autoCheck limits check to once per 24 hours
 * using the stored "at" time. check fetches the JSON manifest on the IO dispatcher and fills
 * latest, notes, url, remoteCode and state. dismiss stores remoteCode so the card stays hidden
 * until the manifest reports a different code.
 */
package plan.jiyiho.cn.gain.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * 自己的更新检查：每天最多查一次远端 json，里面写着比本机更高的 code，就给个更新卡片。
 * 只比 code 数。
 */
object Update {
    /**
     * The "gain.manifest" system property, read once when the object initializes, overrides the
     * default address.
     */
    val MANIFEST = System.getProperty("gain.manifest") ?: "https://updates.example/Gain/app.json"
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private const val DAY = 86_400_000L

    // 界面直接订阅的状态：""=还没查过（初始）/ loading / latest / found / fail。
    var state by mutableStateOf(""); private set
    var latest by mutableStateOf(""); private set   // 远端版本号
    var notes by mutableStateOf(""); private set    // 更新说明
    var url by mutableStateOf(""); private set      // 下载地址
    /**
     * Only check sets this; it stays 0 until a manifest parses, so dismiss before any check stores
     * 0.
     */
    private var remoteCode = 0L
    /**
     * Falls back to 0 if the package lookup fails, so any positive remote code then counts as
     * newer.
     */
    private var localCode = 0L
    private var dismissed by mutableStateOf(0L)
    private var prefs: SharedPreferences? = null

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences("gain-update", Context.MODE_PRIVATE)
        localCode = runCatching {
            @Suppress("DEPRECATION")
            ctx.applicationContext.packageManager
                .getPackageInfo(ctx.applicationContext.packageName, 0)
        }.getOrNull()?.let(PackageInfoCompat::getLongVersionCode) ?: 0
        dismissed = prefs?.getLong("dismissed", 0) ?: 0
    }

    // 远端比本机新、且这个 code 没被「隐藏」过，才给卡片。
    fun cardVisible() =
        prefs != null && state == "found" && remoteCode > localCode && dismissed != remoteCode

    // 隐藏到下一版：记住远端 code，这一版就不再弹卡片（不影响手动「检查更新」照常工作）。
    fun dismiss() { dismissed = remoteCode; prefs?.edit()?.putLong("dismissed", dismissed)?.apply() }

    // 每 24 小时最多联网查一次。
    suspend fun autoCheck() {
        if (prefs == null) return
        // A missing "at" reads as 0, so the first run always checks.
        if (System.currentTimeMillis() - (prefs?.getLong("at", 0) ?: 0) < DAY) return
        check()
    }

    // 真去问一次服务器。返回值是给用户看的那行提示字（卡片不看它）。
    // 找到更新**不代表一定弹卡片**——要 code 比本机高、且没被隐藏过，见 cardVisible。
    suspend fun check(): String {
        state = "loading"
        // Written before the request, so a failed check also waits a full day before autoCheck
        // retries.
        prefs?.edit()?.putLong("at", System.currentTimeMillis())?.apply()
        // 纯 JDK 的 GET，IO 里跑。
        val conn = withContext(Dispatchers.IO) {
            // Building the connection sends nothing; the request goes out when responseCode is
            // read below.
            runCatching {
                (URL(MANIFEST).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"; connectTimeout = 10_000; readTimeout = 10_000
                    setRequestProperty("Cache-Control", "no-store")
                }
            }.getOrNull()
        }
        if (conn == null) { state = "fail"; return "没连上服务器，检查一下网络再试" }
        return try {
            val (code, body) = withContext(Dispatchers.IO) {
                runCatching {
                    val c = conn.responseCode
                    val err = if (c !in 200..299) conn.errorStream else null
                    // For non-2xx codes the error body is preferred, falling back to inputStream
                    // when there is none.
                    val stream = if (c in 200..299) conn.inputStream else (err ?: conn.inputStream)
                    c to (stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
                }.getOrDefault(0 to "")
            }
            // Any IO failure above becomes code 0 through getOrDefault, so the message then shows
            // 0.
            if (code !in 200..299) { state = "fail"; return "服务器没给出版本信息（$code）" }
            val j = runCatching { JSONObject(body) }.getOrNull() ?: run {
                state = "fail"; return "版本信息读不出来，稍后再试"
            }
            latest = j.optString("version"); notes = j.optString("notes"); url = j.optString("url")
            // A missing "code" yields 0, which never beats a non-negative localCode; e.g. local 12
            // and remote 13 gives "found".
            remoteCode = j.optLong("code", 0)
            return if (remoteCode > localCode) { state = "found"; "新版本 v$latest 可以下载了" }
            else { state = "latest"; if (latest.isNotEmpty()) "已是最新版 v$latest" else "已是最新版" }
        } finally {
            // Runs on every return inside try, including the early failure returns.
            conn.disconnect()
        }
    }
}
