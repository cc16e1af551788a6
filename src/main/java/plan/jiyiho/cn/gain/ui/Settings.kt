/*
 * Builds the Compose settings screen: data export, import and wipe, cloud-backup controls, the
 * calendar-overview toggle, accent choice and an about section with update checks. Encrypted
 * export runs as a chain: the "out" password dialog seals jsonText, reopens it with the same
 * password to compare counts, parks the bytes in outBytes, then launches a document creator whose
 * callback hands them to ExportGainTask. Import runs the other way: a picker starts
 * ImportGainTask, the "in" dialog decrypts cipher through parseBackup, and a confirmation passes
 * the result to ImportStagedAction. While the busy string is non-empty, the data rows are
 * disabled. The setters at the end let other classes write this state.
 */
package plan.jiyiho.cn.gain.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat
import plan.jiyiho.cn.gain.ui.theme.Ink
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.gain.data.Store
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import plan.jiyiho.cn.gain.data.Crypto
import plan.jiyiho.cn.gain.data.DateUtil
import plan.jiyiho.cn.gain.data.Gain
import plan.jiyiho.cn.gain.data.Source
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch
import plan.jiyiho.cn.gain.ui.theme.Canvas
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.platform.LocalContext
import plan.jiyiho.cn.gain.data.Cloud
import plan.jiyiho.cn.gain.data.Update
import plan.jiyiho.cn.gain.ui.theme.AccentTheme
import plan.jiyiho.cn.gain.BuildConfig
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.semantics

/**
 * Reads the installed package's version. If the lookup throws, it falls back to Ver("1.0.0", 0). A
 * null versionName becomes an empty name. PackageInfoCompat supplies the long version code on
 * every API level.
 */
private fun appVersion(ctx: Context): Ver {
    val info = runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0) }.getOrNull()
        ?: return Ver("1.0.0", 0)
    return Ver(info.versionName ?: "", PackageInfoCompat.getLongVersionCode(info))
}

/** 在浏览器里打开，并且绝不把主流程带进异常树 */
fun openInBrowser(ctx: Context, u: String, nav: Nav) {
    // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-Activity context. Any throw, such as
    // no app handling ACTION_VIEW for the link, is caught and reported through nav.say instead of
    // reaching the caller.
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure {
        nav.say("这台设备打不开浏览器，到 app.example/download 下载")
    }
}

/**
 * One row that passes enabled and onClick to pressTint. It has the label at the start, the
 * trailing hint at the end, 15 dp above and below, and a Rule divider after it. Colour precedence
 * is disabled first, then danger, so a disabled danger row is greyed rather than red. With loading
 * set, a 14 dp spinner sits just before the trailing text.
 */
@Composable
private fun SettingRow(
    text: String, trailing: String,
    danger: Boolean = false, enabled: Boolean = true, loading: Boolean = false,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().pressTint(enabled, onClick),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(15.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text,
                color = when {
                    !enabled -> Ink.black16
                    danger -> Canvas.danger
                    else -> Ink.black92
                },
                fontSize = 15.sp,
            )
            // The weighted spacer takes all leftover width, which pushes the spinner and trailing
            // text to the right edge.
            Spacer(Modifier.weight(1f))
            // 加载时没有 %，只有一个安静的点——这是"在做事"说得出口的全部
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp), color = Ink.black38, strokeWidth = 1.6.dp,
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(
                trailing,
                color = when {
                    !enabled -> Ink.black16
                    danger -> Canvas.danger
                    else -> Ink.black38
                },
                fontSize = 13.sp,
            )
        }
        Spacer(Modifier.height(15.dp))
    }
    Rule()
}

private val AppVersion =
    BuildConfig.VERSION_NAME

@Composable
private fun Header() {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 34.dp, bottom = 6.dp),
        verticalAlignment =
            Alignment.Bottom
    ) { Screen("设置") }
}

/**
 * A non-clickable label and value pair, sized like SettingRow's text and followed by the same Rule
 * divider.
 */
@Composable
private fun InfoRow(k: String, v: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 15.dp),
        verticalAlignment =
            Alignment.CenterVertically
    ) {
        Text(k, fontSize = 15.sp)
        Spacer(Modifier.weight(1f))
        Text(
            v,
            fontSize = 13.sp,
            color = Ink.black38
        )
    }
    Rule()
}

/**
 * A pill toggle: a 44 by 26 dp track with a 20 dp knob inset by 3 dp padding. The knob slides over
 * 260 ms from offset 0 to 18 dp. When on, it spans 21 to 41 dp and leaves a 3 dp gap at the right,
 * matching the left gap. The track darkens when on. The knob stays white when on or bound, and
 * turns light grey only when both are false.
 */
@Composable
private fun CloudSwitch(
    on: Boolean,
    bound: Boolean,
    onClick: () -> Unit
) {
    val offset by animateFloatAsState(
        if (on) 18f else 0f,
        tween(260)
    )
    Box(
        Modifier
            .width(44.dp)
            .height(26.dp)
            .background(
                if (on) Ink.black92
                else Ink.black16,
                RoundedCornerShape(13.dp)
            )
            .pressable(onClick, 0.96f)
    ) {
        Box(
            Modifier
                .offset(x = offset.dp)
                .padding(3.dp)
                .size(20.dp)
                .background(
                    if (on || bound)
                        Color.White
                    else Color(0xFFF2F2F3),
                    RoundedCornerShape(10.dp)
                )
        )
    }
}

/**
 * Writes the bytes to a document URI on the IO dispatcher. Mode "wt" truncates the target first,
 * so a shorter export never leaves the tail of an older file behind. A null stream becomes an
 * IllegalStateException through error, and use closes the stream even if the write throws.
 */
suspend fun writeThrough(
    ctx: Context,
    uri: Uri,
    bytes: ByteArray
) = withContext(Dispatchers.IO) {
    val stream =
        ctx.contentResolver
            .openOutputStream(uri, "wt")
            ?: error("打不开目标文件")
    stream.use { it.write(bytes) }
}

/**
 * Builds the CSV export in memory. The leading U+FEFF byte order mark helps spreadsheet apps read
 * the Chinese headers as UTF-8, and every row ends in CRLF. Rows are ordered by comparing their
 * date strings, and each source id is turned into its display name through Store.name.
 */
fun csvText():
        String = buildString {
    append(
        "\uFEFF日期,来源,子类型,实得,应发,状态,预计到账,备注\r\n"
    )
    for (r in Store.gains.sortedBy {
        it.date
    }) {
        // Each record becomes eight cells in header order, with the status taken from r.pending. A
        // cell holding a comma, quote, CR or LF is wrapped in quotes with its inner quotes
        // doubled. For example, a note a"b,c is written as "a""b,c".
        append(
            listOf(
                r.date, Store.name(
                    r.sourceId
                ), r.type,
                r.amount.toString(),
                r.gross.toString(),
                if (r.pending) "待到账"
                else "已到账",
                r.expectedDate, r.note
            ).joinToString(
                ",",
                transform = { cell ->
                    // Quote cells that would otherwise break the row
                    if (cell.any { it == ',' || it == '"' || it == '\r' || it == '\n' })
                        "\"" + cell.replace("\"", "\"\"") + "\""
                    else cell
                }
            )
        )
        append("\r\n")
    }
}

/**
 * Serialises every gain and source, plus Store.kinds, into the backup JSON. It is tagged with app
 * "Gain", kind "gain-backup" and schema 3, which are the fields parseBackup checks on the way
 * back. exportedAt is UTC with a literal Z. The formatter is created on each call with Locale.US,
 * so its digits stay ASCII whatever the device locale.
 */
private fun jsonText(): String {
    val g = JSONArray()
    Store.gains.forEach {
        g.put(
            JSONObject()
                .put("id", it.id).put("sourceId", it.sourceId).put("type", it.type)
                .put("amount", it.amount).put("gross", it.gross).put("date", it.date)
                .put("status", it.status).put("expectedDate", it.expectedDate)
                .put("note", it.note).put("createdAt", it.createdAt)
        )
    }
    val s = JSONArray()
    Store.sources.forEach {
        s.put(
            JSONObject()
                .put("id", it.id).put("name", it.name).put("kind", it.kind)
                .put("types", JSONArray(it.types)).put("createdAt", it.createdAt)
                .put("archived", it.archived)
        )
    }
    return JSONObject()
        .put("app", "Gain").put("kind", "gain-backup").put("schema", 3)
        .put(
            "exportedAt",
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        )
        .put("kinds", JSONArray(Store.kinds)).put("records", g).put("sources", s).toString()
}

/**
 * Returns n fresh bytes from SecureRandom. makeBackup draws a new salt and a new IV from it on
 * every export.
 */
private fun rnd(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }

/**
 * Seals the JSON with the password on the IO dispatcher, using rnd for the salt and IV sizes that
 * Crypto declares. openBackup below reverses it, and it is also used by the export self-check.
 */
private suspend fun makeBackup(json: String, pw: String) =
    withContext(Dispatchers.IO) { Crypto.sealFile(json, pw, rnd(Crypto.SALT), rnd(Crypto.IV)) }

private suspend fun openBackup(bytes: ByteArray, pw: String) =
    withContext(Dispatchers.IO) { Crypto.openFile(bytes, pw) }

/**
 * Turns decrypted backup text back into gains, sources and kinds. It returns null when the text is
 * not JSON, its app field is not "Gain", or its schema is above 3; a missing schema counts as 1.
 * Bad entries are skipped one at a time rather than failing the whole file. The result is null
 * only when both gains and sources come out empty, so a sources-only backup is still accepted.
 */
private fun parseBackup(json: String): Triple<List<Gain>, List<Source>, List<String>>? {
    val p = runCatching {
        JSONObject(json.replace("\uFEFF", ""))  // 去掉可能的 UTF-8 BOM
    }.getOrNull() ?: return null
    if (p.optString("app") != "Gain") return null
    if (p.optInt("schema", 1) > 3) return null  // 新版不回退
    // Sources are parsed first because records are filtered against their ids. An entry needs a
    // non-blank name. A missing or empty types array becomes a single type equal to the name. A
    // missing id becomes s plus its index, and a missing createdAt becomes DateUtil.month().
    val sources = buildList {
        val a = p.optJSONArray("sources") ?: JSONArray()
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val name = o.optString("name").trim()
            if (name.isEmpty()) continue
            val t = o.optJSONArray("types")?.let { arr -> List(arr.length()) { arr.getString(it) } }
                ?: listOf(name)
            add(
                Source(
                    o.optString("id", "s$i"), name, o.optString("kind", "其他"),
                    t.ifEmpty { listOf(name) },
                    o.optString("createdAt").ifEmpty { DateUtil.month() },
                    o.optBoolean("archived", false)
                )
            )
        }
    }
    val gains = buildList {
        val a = p.optJSONArray("records") ?: JSONArray()
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val date = o.optString("date"); val amt = o.optDouble("amount", 0.0)
            // A record is dropped if its date has fewer than 8 characters or its amount is zero,
            // negative or missing; the default of 0.0 fails the test. It is also dropped when its
            // sourceId matches no kept source. For example, a record pointing at s9 is ignored
            // when no source s9 survived.
            if (date.length < 8 || amt <= 0) continue
            val sid = o.optString("sourceId")
            if (sources.none { it.id == sid }) continue
            // Status is normalised: only the exact string pending stays pending, and anything
            // else, including a missing field, becomes received. A missing createdAt takes the
            // current time.
            add(
                Gain(
                    o.optString("id", "g$i"), sid, o.optString("type", "其他"),
                    amt, date,
                    if (o.optString("status") == "pending") "pending" else "received",
                    o.optString("expectedDate"), o.optString("note"),
                    o.optDouble("gross", 0.0), o.optLong("createdAt", System.currentTimeMillis())
                )
            )
        }
    }
    if (gains.isEmpty() && sources.isEmpty()) return null
    // Kinds default to an empty list when the array is absent.
    val kinds = p.optJSONArray("kinds")?.let { arr -> List(arr.length()) { arr.getString(it) } }
        ?: emptyList()
    return Triple(gains, sources, kinds)
}

/**
 * Password dialog. onSubmit returns an error message, and null means success, which
 * closes the dialog. With confirm set, a second field must match before onSubmit runs.
 */
@Composable
private fun PwDialog(
    title: String,
    body: String,
    hint: String,
    confirm: Boolean,
    onClose: () -> Unit,
    onSubmit: suspend (String) -> String?,
) {
    // Each field is kept as a MutableState object, not only as a delegate, because
    // PwDialogSubmitAction receives these holders. The by-delegates handle the reads and writes
    // inside this function.
    val p1State = remember { mutableStateOf("") }
    var p1 by p1State
    val p2State = remember { mutableStateOf("") }
    var p2 by p2State
    val errState = remember { mutableStateOf("") }
    var err by errState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val scope = rememberCoroutineScope()
    // Outside taps and the back button are ignored while busy, so the dialog cannot close in the
    // middle of a submit.
    Dialog(onDismissRequest = { if (!busy) onClose() }) {
        Column(
            Modifier
                .width(320.dp)
                .background(Color(0xF5FFFFFF), RoundedCornerShape(16.dp))
                .border(1.dp, Canvas.rule, RoundedCornerShape(16.dp))
                .padding(18.dp)
        ) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(6.dp))
            Text(body, fontSize = 11.sp, color = Ink.black38, lineHeight = 18.sp)
            Spacer(Modifier.height(14.dp))
            // Editing either field clears the current error message.
            PwField(p1, hint) {
                p1 = it
                err = ""
            }
            if (confirm) {
                Spacer(Modifier.height(10.dp))
                PwField(p2, "再输一遍") {
                    p2 = it
                    err = ""
                }
            }
            if (err.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text(err, fontSize = 11.sp, color = Canvas.danger, lineHeight = 18.sp)
            }
            Spacer(Modifier.height(18.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (busy) {
                    CircularProgressIndicator(
                        Modifier.size(14.dp),
                        color = Ink.black38,
                        strokeWidth = 1.6.dp
                    )
                    Spacer(Modifier.width(8.dp))
                }
                // While busy, the confirm label changes to a progress text and its click is
                // disabled. This stops a second submit from starting while the first is still
                // running.
                Text(
                    if (busy) "处理中…" else "确定",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.clickable(enabled = !busy, onClick = PwDialogSubmitAction(confirm, scope, p1State, p2State, errState, busyState, onSubmit, onClose))
                )
                Spacer(Modifier.weight(1f))
                // Cancel is disabled while busy too, matching the dismiss rule above.
                Text(
                    "取消",
                    fontSize = 14.sp,
                    color = Ink.black55,
                    modifier = Modifier.clickable(enabled = !busy) { onClose() }
                )
            }
        }
    }
}

/** 口令输入：单行、掩码，样子同 Underline。 */
@Composable
private fun PwField(value: String, hint: String, onChange: (String) -> Unit) = Underline(value, onChange, hint, mask = true)

private const val FEEDBACK = "https://shop.example/app/#/com/gain"

private const val PRIVACY = "https://site.example/Gain/privacy.html"

private const val TERMS = "https://site.example/Gain/terms.html"

@Composable
fun SettingsScreen(nav: Nav) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // busy holds the text of the running data task, and empty means idle. Every data row derives
    // its enabled flag from it.
    val busyState = remember { mutableStateOf("") }
    var busy by busyState
    // staged holds a parsed backup between the import password dialog and the overwrite
    // confirmation.
    val stagedState = remember { mutableStateOf<Triple<List<Gain>, List<Source>, List<String>>?>(null) }
    var staged by stagedState
    var stagedCount by remember { mutableStateOf(0) }
    // pwPane chooses which password dialog is drawn at the bottom of this function: "out" for
    // export and "in" for import.
    val pwPaneState = remember { mutableStateOf("") }   // "" | out | in
    var pwPane by pwPaneState
    // outBytes carries the sealed backup from the export dialog to the exportGain callback. cipher
    // carries the picked file's bytes to the import dialog.
    var outBytes by remember { mutableStateOf<ByteArray?>(null) }
    val cipherState = remember { mutableStateOf<ByteArray?>(null) }
    var cipher by cipherState

    // Document creator for the CSV export. A null uri means the user backed out, and nothing runs.
    val exportCsv = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) scope.launch { ExportCsvTask(nav, busyState, ctx, uri).run() }
    }

    val exportGain = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val pending = outBytes
        // The bytes are taken and cleared before the uri check. Cancelling the picker therefore
        // discards them too, and the next export must encrypt again.
        outBytes = null
        if (uri != null) {
            // pending is null when the callback fires without a stored self-checked result, so the
            // user is asked to export again.
            if (pending == null) nav.say("没拿到加密结果，重新导一次")
            else scope.launch { ExportGainTask(nav, busyState, ctx, uri, pending).run() }
        }
    }
    // Accepts any file type. ImportGainTask receives the cipher and pwPane holders along with the
    // uri.
    val importGain = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { ImportGainTask(nav, busyState, ctx, uri, cipherState, pwPaneState).run() }
    }

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 26.dp)) {
        Spacer(Modifier.height(8.dp))
        Text("设置", fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(26.dp))

        SectionTitle("数据")
        // While a data task runs, its busy text is shown beside a spinner above the rows.
        if (busy.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(14.dp), color = Ink.black38, strokeWidth = 1.6.dp)
                Spacer(Modifier.width(10.dp))
                Text(busy, color = Ink.black55, fontSize = 13.sp)
            }
        }
        // enabled is true exactly when no data task is running, so these rows stay available only
        // while idle.
        SettingRow("导出 CSV", "${Store.gains.size} 笔 · 可用表格打开", enabled = busy.isEmpty()) {
            exportCsv.launch("gain-${DateUtil.today()}.csv")
        }
        SettingRow("导出加密备份", "含来源 · 要口令才解得开", enabled = busy.isEmpty()) {
            pwPane = "out"
        }
        SettingRow("从备份导入", "覆盖本机", danger = true, enabled = busy.isEmpty()) {
            importGain.launch(arrayOf("*/*"))
        }
        SettingRow("清除本地数据", "${Store.gains.size} 笔", danger = true, enabled = busy.isEmpty()) {
            // Wiping goes through a confirmation that also offers to open the export dialog first.
            // The confirm choice runs WipeStoreAction.
            nav.ask("清除本地数据", "将删除本机全部 ${Store.gains.size} 笔所得和自定义来源。",
                listOf(
                    Action("先导出备份") { pwPane = "out" },
                    Action("确认清除", danger = true, fn = WipeStoreAction(nav)),
                ))
        }
        Spacer(Modifier.height(26.dp))

        SectionTitle("云端备份")
        Row(Modifier.fillMaxWidth().padding(vertical = 15.dp).semantics(mergeDescendants = true) {}, verticalAlignment = Alignment.CenterVertically) {
            Text("开启云端备份", fontSize = 15.sp)
            Spacer(Modifier.width(10.dp))
            // There are three cases. An unbound key opens the cloud sheet at its menu entry. A
            // switch that is on asks before turning off. A switch that is bound but off turns on
            // directly.
            CloudSwitch(on = Cloud.on, bound = Cloud.bound, onClick = {
                if (!Cloud.bound) { nav.cloudEntry = "menu"; nav.cloudSheet = true }
                else if (Cloud.on) nav.ask("关闭云端备份",
                    "关闭后本机数据不再上传，云上那份 7 天后自动过期；密钥仍留在本机，随时可以再开。",
                    listOf(
                        Action("关闭同步", fn = TurnOffCloudAction(nav)),
                        Action("留着", accent = true) {},
                    ))
                else Cloud.turnOn()
            })
            Spacer(Modifier.weight(1f))
            // The first match wins: busy beats everything, then unbound, then off. For example, a
            // bound key that is on, with an empty lastAt and dirty set, shows the
            // waiting-for-first-sync text.
            val state = when {
                Cloud.busy -> "同步中…"
                !Cloud.bound -> "未绑定"
                !Cloud.on -> "已关闭"
                Cloud.lastAt.isNotEmpty() -> "已同步 · ${Cloud.lastAt}"
                Cloud.dirty -> "等待首次同步"
                else -> "已开启"
            }
            Text(state, color = Ink.black38, fontSize = 13.sp)
        }
        Text("端到端加密：密钥只有你有，服务器也解不开。开着之后每次改动会在 2 秒后自动传一份当日快照，保留最近 7 天。",
            color = Ink.black38, fontSize = 11.5.sp, lineHeight = 18.sp)
        Spacer(Modifier.height(6.dp))
        // These maintenance rows appear only with a bound key. Each is disabled while Cloud.busy
        // is set.
        if (Cloud.bound) {
            SettingRow("立即同步一次", Cloud.lastAt.ifEmpty { "还没传过" }, enabled = !Cloud.busy) {
                scope.launch { PushCloudAction()() }
            }
            SettingRow("从云端恢复", "整库覆盖本机", enabled = !Cloud.busy) {
                nav.cloudEntry = "pull"; nav.cloudSheet = true
            }
            SettingRow("删除云端备份", "保留密钥", enabled = !Cloud.busy) {
                nav.ask("删除云端备份", "云上这把密钥下的快照全部删掉；本机仍保留密钥，之后有改动会重新传上去。",
                    listOf(
                        Action("删除", danger = true, fn = DeleteRemoteAction(scope, nav)),
                        Action("取消") {},
                    ))
            }
            SettingRow("注销这把密钥", "不可撤销", danger = true, enabled = !Cloud.busy) {
                nav.ask("注销这把密钥", "删除云上全部备份、让本机忘记它，并阻止别的设备继续往这份上写。此操作无法撤销，不影响本机已有记录。",
                    listOf(
                        Action("确认注销", danger = true, fn = RevokeAction(scope, nav)),
                        Action("取消") {},
                    ))
            }
        } else {
            // Without a key, a single row opens the same sheet entry the switch uses, for
            // restoring on a new device.
            SettingRow("我已有云端密钥", "换设备恢复", enabled = !Cloud.busy) {
                nav.cloudEntry = "menu"; nav.cloudSheet = true
            }
        }
        Spacer(Modifier.height(26.dp))

        SectionTitle("概览")
        Row(Modifier.fillMaxWidth().padding(vertical = 15.dp).semantics(mergeDescendants = true) {}, verticalAlignment = Alignment.CenterVertically) {
            Text("月历概览", fontSize = 15.sp)
            Spacer(Modifier.width(10.dp))
            // bound is passed as true, so the knob stays white in both states. The new value is
            // computed once from the current one and saved through Store.setOvCalStyle. nav.calDay
            // is then reset to 0 before the message is shown.
            CloudSwitch(on = Store.ovCal, bound = true, onClick = {
                val on = !Store.ovCal
                Store.setOvCalStyle(on)
                nav.calDay = 0
                nav.say(if (on) "已切到月历概览" else "已切回月度概览")
            })
            Spacer(Modifier.weight(1f))
            Text(if (Store.ovCal) "已开启" else "默认关闭", color = Ink.black38, fontSize = 13.sp)
        }
        Text("把概览摊开成一整张月历：格子里写那天到账的钱，空白格点一下补记。只改排法，已经记下的钱一分不动。",
            color = Ink.black38, fontSize = 11.5.sp, lineHeight = 18.sp)
        Spacer(Modifier.height(6.dp))
        Spacer(Modifier.height(26.dp))

        SectionTitle("外观")
        Row(Modifier.fillMaxWidth().padding(vertical = 15.dp).semantics(mergeDescendants = true) {}, verticalAlignment = Alignment.CenterVertically) {
            Text("强调色", fontSize = 15.sp)
            Spacer(Modifier.weight(1f))
            // Draws one 26 dp swatch per AccentTheme value. The selected swatch gets a dark border
            // and a white 8 dp dot, and tapping a swatch writes nav.accent.
            AccentTheme.values().forEach { t ->
                val sel = t == nav.accent
                Box(
                    Modifier.padding(start = 8.dp)
                        .width(26.dp)
                        .height(26.dp)
                        .background(Color(t.argb), RoundedCornerShape(13.dp))
                        .border(1.dp, if (sel) Ink.black92 else Color(0x1F000000), RoundedCornerShape(13.dp))
                        .pressable({ nav.accent = t }, 0.92f),
                    contentAlignment = Alignment.Center,
                ) {
                    if (sel) Box(Modifier.width(8.dp).height(8.dp).background(Color.White, RoundedCornerShape(4.dp)))
                }
            }
        }
        Spacer(Modifier.height(26.dp))

        SectionTitle("关于")
        // The version is read again on every recomposition of this section.
        val ver = appVersion(ctx)
        InfoRow("Gain 所得", ver.name)
        InfoRow("存储", "本机 SQLite · schema 3")
        val updState = Update.state
        // Maps Update.state to the trailing text. Any state outside the four known ones shows the
        // current version.
        val updLabel = when (updState) {
            "loading" -> "正在检查…"
            "latest" -> "已是最新版"
            "found" -> "v${Update.latest} 可下载"
            "fail" -> "上次没查成，点这里重试"
            else -> "当前 ${ver.name}"
        }
        // While a check is loading, the row shows a spinner and its tap is disabled, so repeated
        // taps cannot start overlapping checks.
        SettingRow("检查更新", updLabel, enabled = updState != "loading", loading = updState == "loading") {
            scope.launch { CheckUpdateAction(nav)() }
        }
        // The download row appears only when an update was found and has a URL. Release notes
        // follow it when present.
        if (updState == "found" && Update.url.isNotEmpty()) {
            SettingRow("下载 v${Update.latest}", "在浏览器打开", onClick = { openInBrowser(ctx, Update.url, nav) })
            if (Update.notes.isNotEmpty()) {
                Text(Update.notes, modifier = Modifier.padding(top = 6.dp), color = Ink.black38,
                    fontSize = 11.sp, lineHeight = 18.sp)
            }
        }
        SettingRow("反馈社区", "提意见 · 看更新", onClick = { openInBrowser(ctx, FEEDBACK, nav) })
        SettingRow("隐私政策", "哪些时刻会联网", onClick = { openInBrowser(ctx, PRIVACY, nav) })
        SettingRow("用户协议", "许可 · 数据与备份", onClick = { openInBrowser(ctx, TERMS, nav) })
        Spacer(Modifier.height(40.dp))
    }

    // Export dialog with a confirmation field. The submit lambda returns an error string to keep
    // the dialog open, or null to let it close.
    if (pwPane == "out") PwDialog(
        title = "给这份备份设一把口令",
        body = "这把口令只属于这个文件，忘了谁都解不开，包括我们。导出前会用同一把口令回读验一次。",
        hint = "至少 8 位", confirm = true, onClose = { pwPane = "" },
    ) { pw ->
        busy = "正在加密并自检…"
        // Encrypt, then decrypt again with the same password and compare counts before saving
        val err = runCatching {
            // Self-check: the sealed bytes are reopened with the same password. The record and
            // source counts must equal Store's current sizes, or check throws with its message.
            val bytes = makeBackup(jsonText(), pw)
            val o = JSONObject(openBackup(bytes, pw))
            val records = o.optJSONArray("records")
            val ok = records != null && records.length() == Store.gains.size &&
                o.optJSONArray("sources").let { it != null && it.length() == Store.sources.size }
            check(ok) { "自检对不上" }
            // outBytes is set only after the check passes, and before exportGain.launch below,
            // because the launcher callback reads it.
            outBytes = bytes
        }.exceptionOrNull()?.let { it.message ?: "加密失败" }
        // busy is cleared on both paths, so the data rows re-enable whether or not the check
        // passed. An exception without a message is reported as a plain encryption failure.
        busy = ""
        if (err != null) {
            "加密自检没过 · $err"
        } else {
            // The backup file is named with today's date and the .gain extension.
            exportGain.launch("gain-backup-${DateUtil.today()}.gain")
            null
        }
    }

    // Import dialog without a confirmation field. Closing it also drops the picked bytes.
    if (pwPane == "in") PwDialog(
        title = "这份备份的口令",
        body = "口令只用来解这个文件，不会上传，也不会存在本机。",
        hint = "导出时设的那把口令", confirm = false,
        onClose = { pwPane = ""; cipher = null },
    ) { pw ->
        val bytes = cipher ?: return@PwDialog "文件已经不在了，重新选一次"
        // Any exception from decryption is treated as a wrong password, and the dialog stays open
        // for another try.
        val text = try { openBackup(bytes, pw) } catch (e: Exception) { null }
        if (text == null) return@PwDialog "口令不对，再试一次。"
        // Text that decrypts but that parseBackup rejects gets its own message, separate from the
        // wrong-password one.
        val parsed = parseBackup(text) ?: return@PwDialog "解开了，但内容不是 Gain 备份"
        // The parsed result is staged and the raw bytes are dropped before the overwrite
        // confirmation. ImportStagedAction receives both the parsed triple and the staged holder.
        staged = parsed
        stagedCount = parsed.first.size
        cipher = null
        nav.ask("导入会覆盖本机数据",
            "备份里有 ${parsed.first.size} 笔所得、${parsed.second.size} 个来源；本机现在是 ${Store.gains.size} 笔。导入后本机的会被替换。",
            listOf(
                Action("确认导入 ${parsed.first.size} 笔", danger = true, fn = ImportStagedAction(nav, parsed, stagedState)),
            ))
        // Returning null closes the password dialog, while the confirmation stays up.
        null
    }
}

// 设置页与口令框的状态读写，供旁边的任务和动作类使用。
fun setBusy(s: MutableState<String>, v: String) { s.value = v }
/**
 * Plain writers and readers over the screen's state holders. Each write goes through value, so any
 * composable reading that state recomposes.
 */
fun setCipher(s: MutableState<ByteArray?>, v: ByteArray?) { s.value = v }
fun setPwPane(s: MutableState<String>, v: String) { s.value = v }
fun readStaged(s: MutableState<Triple<List<Gain>, List<Source>, List<String>>?>) = s.value
fun clearStaged(s: MutableState<Triple<List<Gain>, List<Source>, List<String>>?>) { s.value = null }
/**
 * Receiver-style accessors for the pane and the dialog fields. The pane, p1, p2 and err all share
 * the type MutableState<String>, so only the function name tells them apart, and any string holder
 * is accepted.
 */
fun MutableState<String>.setSettingsScreenPwPane(v: String) { value = v }
fun MutableState<String>.getPwDialogP1() = value
fun MutableState<String>.setPwDialogP1(v: String) { value = v }
fun MutableState<String>.getPwDialogP2() = value
fun MutableState<String>.setPwDialogP2(v: String) { value = v }
fun MutableState<String>.getPwDialogErr() = value
fun MutableState<String>.setPwDialogErr(v: String) { value = v }
fun MutableState<Boolean>.setPwDialogBusy(v: Boolean) { value = v }
