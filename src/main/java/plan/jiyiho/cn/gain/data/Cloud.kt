/*
 * Encrypts the app's whole local data set, stores it on a sync endpoint under a fingerprint of a
 * user-held key, and restores it from there. init loads persisted state into Compose-observable
 * flags, and later state changes go through save, which writes preferences and mirrors them into
 * those flags. Edits call queuePush, which marks the data dirty and debounces a push; push builds
 * the payload, seals it off the main thread, posts it and settles dirty and lastAt from the
 * response. probe fetches and decrypts a remote copy into a Snapshot, and applySnapshot imports it
 * and swallows the next queuePush. init must run before anything that reads prefs.
 */
package plan.jiyiho.cn.gain.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 云端同步:
 *   · 把本机数据加密后推给服务器
 *   · 用同一把密钥从服务器取回并解密
 * 加密解密在 Crypto。以密钥为单位,后推送的一份覆盖云端那份。
 */
object Cloud {
    /**
     * A system property overrides the endpoint; without it the built-in default is used.
     */
    val API = System.getProperty("gain.api") ?: "https://app.example/Gain/api/sync.php"
    /**
     * Limit check in push: 1_048_576 * 14 / 10 = 1_468_006 in integer math, compared against the
     * Base64 length rather than the raw byte count.
     */
    const val MAX_BLOB = 1_048_576 // 数据上限 1MB;推送时按 Base64 长度的 1.4 倍比较
    // 不含 0/O/1/I/L 的 31 字符集:便于手抄、口述
    private const val ALPHA = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    // 常见弱口令
    private val COMMON = setOf("password", "12345678", "123456789", "1234567890",
        "qwerty", "abc123456", "iloveyou", "admin", "gain", "11111111", "00000000")

    /**
     * Assigned only in init; code() or save before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences
    private var scope: CoroutineScope? = null
    /**
     * The pending debounced push; queuePush and forget cancel it before replacing or clearing it.
     */
    private var timer: Job? = null
    private var sink: ((String) -> Unit)? = null // UI 提示通道

    /**
     * save and init keep on false whenever bound is false.
     */
    var on by mutableStateOf(false) // 云端备份开关
        private set
    var bound by mutableStateOf(false) // 本机是否记着一把密钥
        private set
    var lastAt by mutableStateOf("") // 最近一次成功同步时刻
        private set
    var dirty by mutableStateOf(false) // 本地有改动尚未推上去
        private set
    var busy by mutableStateOf(false) // 同步进行中
        private set

    /**
     * status 0 with net = true marks any exception during the request; json is an empty object
     * when the body is not valid JSON.
     */
    private data class Resp(val status: Int, val json: JSONObject, val net: Boolean = false)
    data class Snapshot(val gains: List<Gain>, val sources: List<Source>, val kinds: List<String>, val day: String)

    private val rnd = SecureRandom()

    /**
     * Returns early when already bound and on, so a second call keeps the first scope and
     * preferences.
     */
    fun init(ctx: Context, sc: CoroutineScope) {
        if (bound && on) return // 已在同步中,不重复初始化
        prefs = ctx.applicationContext.getSharedPreferences("gain-cloud", Context.MODE_PRIVATE)
        scope = sc
        /**
         * bound depends only on whether a non-empty key is stored.
         */
        bound = code().isNotEmpty()
        on = bound && prefs.getBoolean("on", false)
        lastAt = prefs.getString("at", "") ?: ""
        dirty = prefs.getBoolean("dirty", false)
    }

    // ---- 密钥(锁码) ----
    fun code(): String = prefs.getString("code", "") ?: ""

    /**
     * Maps each of 22 random bytes modulo 31 into ALPHA and groups them 5-5-5-5-2, giving 26
     * characters, e.g. "ABCDE-FGHJK-MNPQR-STUVW-XY".
     */
    fun gen(): String = run { val b = ByteArray(22); rnd.nextBytes(b)
        val s = StringBuilder(); for (x in b) s.append(ALPHA[(x.toInt() and 0xFF) % ALPHA.length])
        "${s.substring(0, 5)}-${s.substring(5, 10)}-${s.substring(10, 15)}-${s.substring(15, 20)}-${s.substring(20)}" }

    /** 归一化用户录入:去分隔符→大写,满 22 位时分成 5-5-5-5-2。不足时原样返回过滤后的字符 */
    fun norm(v: String): String { val c = v.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }.take(22)
        // Only exactly 22 filtered characters get dashes: input of 20 alphanumerics returns
        // undashed, and longer input is cut to 22. The filter admits every letter and digit, so it
        // does not reject characters that ALPHA omits.
        if (c.length != 22) return c; return "${c.substring(0, 5)}-${c.substring(5, 10)}-${c.substring(10, 15)}-${c.substring(15, 20)}-${c.substring(20)}" }

    /**
     * The length check counts the string as given, dashes included; the common-password check
     * ignores case.
     */
    fun weak(c: String): Boolean = c.length < 12 || c.lowercase() in COMMON
    fun fingerprint(c: String): String = Crypto.fingerprint(c)

    /**
     * Uses a fresh random salt and IV per call, so packing the same JSON twice gives different
     * output; NO_WRAP keeps the Base64 on one line.
     */
    fun pack(json: String, c: String): String {
        val salt = ByteArray(Crypto.SALT).also(rnd::nextBytes)
        val iv = ByteArray(Crypto.IV).also(rnd::nextBytes)
        return Base64.encodeToString(Crypto.seal(json, c, salt, iv), Base64.NO_WRAP)
    }

    /**
     * Errors from decoding or Crypto.open propagate to the caller; probe catches them.
     */
    fun unpack(b64: String, c: String): String = Crypto.open(Base64.decode(b64, Base64.NO_WRAP), c)

    // ---- 载荷:本机全部记录、来源与类型 ----
    private fun payload(): String = JSONObject()
        .put("v", 1).put("app", "Gain").put("kind", "cloud-sync").put("schema", 3)
        .put("at", System.currentTimeMillis())
        .put("counts", JSONObject()
            .put("records", Store.gains.size)
            .put("sources", Store.sources.size))
        .put("kinds", JSONArray(Store.kinds))
        .put("sources", JSONArray().apply {
            // Field names here must match what parse reads back, and the schema value 3 is the
            // highest probe accepts.
            for (src in Store.sources)
                put(JSONObject().put("id", src.id).put("name", src.name).put("kind", src.kind)
                    .put("types", JSONArray(src.types)).put("createdAt", src.createdAt).put("archived", src.archived))
        })
        .put("records", JSONArray().apply {
            // Includes every record regardless of status, each tagged with its sourceId so parse
            // can drop orphans.
            for (g in Store.gains)
                put(JSONObject().put("id", g.id).put("sourceId", g.sourceId).put("type", g.type)
                    .put("amount", g.amount).put("gross", g.gross).put("date", g.date)
                    .put("status", g.status).put("expectedDate", g.expectedDate).put("note", g.note)
                    .put("createdAt", g.createdAt).put("updatedAt", g.updatedAt))
        })
        .toString()

    // ---- HTTP(短超时,失败按断网处理,不阻断本地) ----
    private suspend fun call(path: String, body: String? = null): Resp = withContext(Dispatchers.IO) {
        // Any exception, such as a bad URL, a timeout or an IO error, becomes Resp(0, net = true),
        // so callers treat it as being offline.
        try {
            (URL(path).openConnection() as HttpURLConnection).run {
                requestMethod = if (body == null) "GET" else "POST"
                // Timeouts are in milliseconds: 12 s to connect and 20 s to read.
                connectTimeout = 12000; readTimeout = 20000
                setRequestProperty("Cache-Control", "no-store")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Kotlin's toByteArray defaults to UTF-8, matching the declared charset.
                    outputStream.use { it.write(body.toByteArray()) }
                }
                try {
                    val code = responseCode
                    // For non-2xx responses it reads errorStream, falling back to inputStream when
                    // that is null, so server error JSON still reaches the caller.
                    val text = (if (code in 200..299) inputStream else (errorStream ?: inputStream))
                        .use { it?.readBytes()?.toString(Charsets.UTF_8) ?: "" }
                    // An unparsable body keeps the status, so errText can still fall back on the
                    // HTTP code.
                    runCatching { Resp(code, JSONObject(text)) }.getOrDefault(Resp(code, JSONObject()))
                } finally { disconnect() }
            }
        } catch (e: Exception) { Resp(0, JSONObject(), net = true) }
    }

    /**
     * Order matters: "db" or a 500 status wins first, so (500, "rate") reports the database
     * message. (429, "") gives the rate message, (503, "") the HTTP 503 text, and (0, "") the
     * generic one.
     */
    fun errText(status: Int, err: String): String = when {
        err == "db" || status == 500 -> "服务器连不上数据库，不是你的问题"
        err == "config-missing" -> "服务器没配好数据库账号"
        err == "rate" || status == 429 -> "传得太频繁，过一分钟再试"
        err == "too-large" -> "这份数据超过 1MB，传不上去"
        err == "revoked" -> "这把密钥已注销，请新建一把"
        err == "not-found" -> "这个云端密钥在云上还没有备份"
        err.isNotEmpty() -> "云端返回异常（$err）"
        status > 0 -> "云端响应异常（HTTP $status）"
        else -> "云端响应异常"
    }

    // ---- 状态与编排 ----
    private fun save(c: String?, onNow: Boolean, at: String?, dirtyNow: Boolean) {
        // Writes all four keys in one asynchronous batch; a null code or timestamp removes its key
        // instead of storing it.
        prefs.edit().apply {
            if (c == null) remove("code") else putString("code", c)
            putBoolean("on", onNow)
            putBoolean("dirty", dirtyNow)
            if (at == null) remove("at") else putString("at", at)
            apply()
        }
        // A null or empty key clears bound and forces on to false, whatever onNow says.
        bound = !c.isNullOrEmpty(); on = bound && onNow
        lastAt = at ?: ""; dirty = dirtyNow
    }

    /** 绑定密钥并立即推送一次:用本机数据覆盖该密钥的云端备份 */
    suspend fun bind(c: String) { save(c, true, lastAt.ifEmpty { null }, false); push(true) }

    /** 关闭:保留密钥与已上传数据,只停自动同步 */
    fun turnOff() { val c = code(); save(c.ifEmpty { null }, false, lastAt.ifEmpty { null }, false) }
    /**
     * Sets dirty before launching, so if the push fails, retryIfDirty still sees the flag.
     */
    fun turnOn() { if (!bound) return; val c = code(); save(c, true, lastAt.ifEmpty { null }, true); scope?.launch { push(false) } }

    /** 忘记:只清本机密钥与队列,云端 blob 不动(可由"删除云端备份"从云上删除) */
    fun forget() { timer?.cancel(); timer = null; save(null, false, null, false) }

    /** 写操作触发的防抖推送:连点录入只传最后一次状态 */
    private var skipNext = false // applySnapshot 导入后跳过一次由导入触发的推送

    /**
     * skipNext is consumed before the on/bound check, so exactly one call after applySnapshot is
     * swallowed even when sync is off.
     */
    fun queuePush() {
        if (skipNext) { skipNext = false; return }
        if (!on || !bound) return
        // dirty is persisted immediately, so if the process dies during the delay, retryIfDirty
        // can still catch up later.
        val c = code(); save(c, true, lastAt.ifEmpty { null }, true)
        timer?.cancel()
        // Three edits one second apart produce a single push two seconds after the last one. With
        // no scope it returns after marking dirty.
        timer = (scope ?: return).launch { delay(2_000); push(false) }
    }

    /** 启动/回前台修复:上次失败的标记还在就补一次 */
    fun retryIfDirty() { if (on && dirty) scope?.launch { push(false) } }

    // ---- 推送(手动时把结果提示给用户) ----
    suspend fun push(manual: Boolean): Boolean {
        // A push already in flight makes this return false without queuing; dirty stays set for a
        // later retry.
        if (!on || !bound || busy) return false
        val c = code(); if (c.isEmpty()) return false
        busy = true
        try {
            // 加密计算放到 Default 调度器
            val json = payload()
            val b64 = withContext(Dispatchers.Default) { pack(json, c) }
            // Oversized data leaves dirty unchanged and only tells the user when the push was
            // manual.
            if (b64.length > MAX_BLOB * 14 / 10) {
                if (manual) say("这份数据超过 1MB，传不上去")
                return false
            }
            // The server receives the key's fingerprint, never the key itself.
            val body = JSONObject().put("h", fingerprint(c)).put("b64", b64).toString()
            val r = call("$API?a=put", body)
            // On a network failure dirty stays true; a revocation stops syncing and always
            // notifies, even for automatic pushes.
            return if (r.net) {
                save(c, true, lastAt.ifEmpty { null }, true); if (manual) say("网络不通，稍后会自动重试"); false
            } else if (r.json.optInt("revoked") == 1) {
                // 密钥已在别处注销:本机忘记它并停止同步
                forget(); say("这把云端密钥已在别的设备注销，已停止同步"); false
            } else if (r.status in 200..299 && r.json.optInt("ok") == 1) {
                // Success requires both a 2xx status and ok == 1; only then is dirty cleared and
                // lastAt restamped.
                save(c, true, stamp(), false)
                if (manual) say("已同步到云端")
                true
            } else {
                save(c, true, lastAt.ifEmpty { null }, true)
                if (manual) say(errText(r.status, r.json.optString("err"))); false
            }
        } finally { busy = false }
    }

    // ---- 拉取 ----
    /** 用密钥取回云端备份并解析;成功返回 (快照, ""),失败返回 (null, 提示文字)。 */
    suspend fun probe(c: String): Pair<Snapshot?, String> {
        // Looks the blob up by fingerprint in the GET query string.
        val r = call("$API?a=get&h=${fingerprint(c)}")
        if (r.net) return null to "网络不通，稍后再试"
        if (r.json.optInt("revoked") == 1) return null to "这把密钥已注销，请新建一把"
        if (r.status == 404 || r.json.optString("err") == "not-found") return null to "这个云端密钥在云上还没有备份"
        val b64 = r.json.optString("b64").ifEmpty { return null to errText(r.status, r.json.optString("err")) }
        // Any failure while decrypting, such as a wrong key or corrupt data, maps to the
        // key-mismatch message.
        val json = runCatching { withContext(Dispatchers.Default) { unpack(b64, c) } }.getOrNull()
            ?: return null to "这把钥匙解不开，请再核对云端密钥"
        val snap = runCatching { JSONObject(json) }.getOrNull() ?: return null to "云端那份读不出来"
        if (snap.optString("app") != "Gain") return null to "云端那份不是 Gain 的备份"
        // A missing schema counts as 1; anything above 3 is refused.
        if (snap.optInt("schema", 1) > 3) return null to "那份备份来自更新的版本，先升级本机"
        val parsed = parse(snap) ?: return null to "云端那份是空的"
        // The day comes from the first entry of an optional days array in the response, or is
        // empty.
        val day = r.json.optJSONArray("days")?.optJSONObject(0)?.optString("day").orEmpty()
        return Snapshot(parsed.first, parsed.second, parsed.third, day) to ""
    }

    /** 容错解析云端快照;既无记录也无来源时返回 null。 */
    private fun parse(root: JSONObject): Triple<List<Gain>, List<Source>, List<String>>? {
        val sources = buildList {
            root.optJSONArray("sources")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val name = o.optString("name").trim(); if (name.isEmpty()) continue
                    // A missing types array or an empty one both default to a single type equal to
                    // the source name.
                    val legacyTypes = o.optJSONArray("types")?.let { a -> List(a.length()) { a.getString(it) } } ?: listOf(name)
                    add(Source(id = o.optString("id", "s$i"), name = name,
                        kind = o.optString("kind", "其他"),
                        types = legacyTypes.ifEmpty { listOf(name) }, createdAt = o.optString("createdAt").ifEmpty { DateUtil.month() },
                        archived = o.optBoolean("archived", false)))
                }
            }
        }
        val gains = buildList {
            root.optJSONArray("records")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val date = o.optString("date"); val amount = o.optDouble("amount", 0.0)
                    // Skips records whose date is shorter than 8 characters or whose amount is 0,
                    // negative or missing.
                    if (date.length < 8 || amount <= 0) continue
                    val srcId = o.optString("sourceId")
                    // A source dropped for a blank name also drops its records here.
                    if (sources.none { it.id == srcId }) continue // 不收孤儿：来源不存在的记录
                    add(Gain(id = o.optString("id", "g$i"), sourceId = o.optString("sourceId"), type = o.optString("type", "其他"),
                        amount = amount, date = date,
                        status = if (o.optString("status") == "pending") "pending" else "received",
                        expectedDate = o.optString("expectedDate"), note = o.optString("note"),
                        gross = o.optDouble("gross", 0.0), createdAt = o.optLong("createdAt", System.currentTimeMillis()),
                        updatedAt = o.optLong("updatedAt", System.currentTimeMillis())))
                }
            }
        }
        // Sources without records still count as a valid snapshot.
        if (gains.isEmpty() && sources.isEmpty()) return null
        val remoteKinds = root.optJSONArray("kinds")?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList()
        // Dates sort as strings, newest first for same-format dates.
        return Triple(gains.sortedByDescending { it.date }, sources, remoteKinds)
    }

    /** 用云端快照覆盖本机;跳过一次由导入触发的推送。 */
    fun applySnapshot(s: Snapshot, c: String) {
        // Set before importing, so the next queuePush call is ignored once; the save then marks
        // the data synced with a fresh stamp and sync on.
        skipNext = true
        Store.importAll(s.gains, s.sources, s.kinds)
        save(c, true, stamp(), false)
    }

    /** 从云端删除备份(密钥留在本机);被拒时返回提示 */
    suspend fun deleteRemote(): String {
        val c = code(); if (c.isEmpty()) return "本机还没有绑定云端密钥"
        val body = JSONObject().put("h", fingerprint(c)).toString()
        val r = call("$API?a=del", body)
        if (r.net) return "网络不通，稍后再试"
        // The delete counts as done only when the response carries ok true.
        if (!r.json.optBoolean("ok", false)) return errText(r.status, r.json.optString("err"))
        // Clears lastAt but keeps the key and the sync switch as it was.
        save(c, on, null, false)
        // deleted > 0 separates a real removal from a key that had no backup.
        return if (r.json.optInt("deleted", 0) > 0) "云端备份已删除 · 密钥仍保留" else "云上本来就没有备份，无需删除"
    }

    /** 在云端注销当前密钥,成功后本机忘记它 */
    suspend fun revoke(): String {
        // Uses the delete endpoint with a revoke flag; the key is forgotten locally only after the
        // server confirms with ok.
        val c = code(); if (c.isEmpty()) return "本机还没有绑定云端密钥"
        val body = JSONObject().put("h", fingerprint(c)).put("revoke", 1).toString()
        val r = call("$API?a=del", body)
        if (r.net) return "网络不通，稍后再试"
        if (!r.json.optBoolean("ok", false)) return errText(r.status, r.json.optString("err"))
        forget()
        return "云端已注销，本机已忘记这把密钥"
    }

    private fun stamp(): String {
        val c = Calendar.getInstance()
        // Calendar.MONTH is zero-based, hence +1; 7 March at 9:05 local time gives "3/7 09:05".
        return "${c.get(Calendar.MONTH)+1}/${c.get(Calendar.DAY_OF_MONTH)} " +
            String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
    }

    /**
     * Only one sink is kept, so a later call replaces it; until then say does nothing.
     */
    fun setSink(f: (String) -> Unit) { sink = f }
    private fun say(t: String) { sink?.invoke(t) }
}
