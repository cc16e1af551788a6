package plan.jiyiho.cn.gain.ui

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import plan.jiyiho.cn.gain.data.Crypto
import plan.jiyiho.cn.gain.data.DateUtil
import plan.jiyiho.cn.gain.data.Gain
import plan.jiyiho.cn.gain.data.Source
import plan.jiyiho.cn.gain.data.Store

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

private fun rnd(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }

/**
 * Each backup gets fresh random 16- and 12-byte values, so the same data and password never give
 * the same file.
 */
private suspend fun makeBackup(json: String, pw: String) =
    withContext(Dispatchers.IO) { Crypto.sealFile(json, pw, rnd(16), rnd(12)) }

private suspend fun openBackup(bytes: ByteArray, pw: String) =
    withContext(Dispatchers.IO) { Crypto.openFile(bytes, pw) }

private fun parseBackup(json: String): Triple<List<Gain>, List<Source>, List<String>>? {
    val p = runCatching {
        JSONObject(json.replace("\uFEFF", ""))  // 去掉可能的 UTF-8 BOM
    }.getOrNull() ?: return null
    if (p.optString("app") != "Gain") return null
    // A missing schema counts as 1; anything newer than 3 is refused rather than read partially.
    if (p.optInt("schema", 1) > 3) return null  // 新版不回退
    val sources = buildList {
        val a = p.optJSONArray("sources") ?: JSONArray()
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val name = o.optString("name").trim()
            if (name.isEmpty()) continue
            // A missing or empty types array falls back to the source name alone.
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
            // A missing amount defaults to 0.0 and is skipped, as are negative amounts and dates
            // shorter than eight characters.
            if (date.length < 8 || amt <= 0) continue
            val sid = o.optString("sourceId")
            // Sources are parsed first because a record is kept only if its sourceId matches an
            // imported source; orphaned records are silently dropped.
            if (sources.none { it.id == sid }) continue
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
    // Kinds alone never make a usable backup; null is returned when neither records nor sources
    // survive.
    if (gains.isEmpty() && sources.isEmpty()) return null
    val kinds = p.optJSONArray("kinds")?.let { arr -> List(arr.length()) { arr.getString(it) } }
        ?: emptyList()
    return Triple(gains, sources, kinds)
}
