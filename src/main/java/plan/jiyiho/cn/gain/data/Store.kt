/*
 * Holds Compose-observable lists of income records, their sources and source kinds, plus one
 * display flag, all mirrored from a SQLite database. init must run first: it opens Db, loads every
 * table into state, then clears data that OldSeed flags. Each mutator builds new lists, then
 * writeAll rewrites the source and gain tables in one transaction, rereads everything and queues a
 * cloud push. setOvCalStyle instead writes only its own meta row, with no reread or push.
 */
package plan.jiyiho.cn.gain.data

import android.content.ContentValues
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Calendar
import org.json.JSONArray

object Store {
    /**
     * Any read or write before init throws, since lateinit is still unset.
     */
    private lateinit var db: Db
    /**
     * Only Store's methods can assign these; after any reread gains are ordered by date, newest
     * first.
     */
    var gains by mutableStateOf<List<Gain>>(emptyList())
        private set
    var sources by mutableStateOf<List<Source>>(emptyList())
        private set
    /**
     * Default kinds, replaced at load only by a non-empty stored list.
     */
    var kinds by mutableStateOf(listOf("工作", "接单", "其他"))
        private set
    var ovCal by mutableStateOf(false)
        private set
    var ready by mutableStateOf(false)
        private set

    fun init(ctx: Context) {
        // Later calls do nothing; ready is set last, so a load that throws leaves it false.
        if (ready) return
        db = Db(ctx.applicationContext)
        readAll()
        purgeOldSeed()
        ready = true
    }

    // Clears all sources and gains when OldSeed detects the old placeholder seed data.
    private fun purgeOldSeed() {
        if (OldSeed.needs(sources, gains)) {
            gains = emptyList(); sources = emptyList(); writeAll()
        }
    }

    private fun readAll() {
        val d = db.readableDatabase
        val c1 = d.rawQuery("SELECT id,name,kind,types,created_at,archived FROM source", null)
        val sl = ArrayList<Source>()
        while (c1.moveToNext()) {
            // types is stored as a JSON array; unparsable text gives an empty list.
            val ts = try { val a = JSONArray(c1.getString(3) ?: "[]"); (0 until a.length()).map { a.getString(it) } } catch (e: Exception) { emptyList() }
            // An empty type list falls back to the source's own name, e.g. name "A" with "[]"
            // yields types ["A"]; a null kind becomes "其他".
            sl.add(Source(c1.getString(0), c1.getString(1), c1.getString(2) ?: "其他", ts.ifEmpty { listOf(c1.getString(1)) }, c1.getString(4) ?: "", c1.getInt(5) == 1))
        }
        c1.close()
        sources = sl

        // date is compared as stored text, so the order is textual.
        val c2 = d.rawQuery("SELECT id,source_id,type,amount,date,status,expected_date,note,gross,created_at,updated_at FROM gain ORDER BY date DESC", null)
        val gl = ArrayList<Gain>()
        while (c2.moveToNext()) {
            gl.add(Gain(c2.getString(0), c2.getString(1), c2.getString(2), c2.getDouble(3), c2.getString(4), c2.getString(5), c2.getString(6) ?: "", c2.getString(7) ?: "", c2.getDouble(8), c2.getLong(9), c2.getLong(10)))
        }
        c2.close()
        gains = gl

        val c3 = d.rawQuery("SELECT value FROM meta WHERE key='kinds'", null)
        if (c3.moveToFirst()) {
            // A malformed or empty stored list leaves kinds as it was.
            try { val a = JSONArray(c3.getString(0)); val kl = (0 until a.length()).map { a.getString(it) }; if (kl.isNotEmpty()) kinds = kl } catch (e: Exception) {}
        }
        c3.close()

        val c4 = d.rawQuery("SELECT value FROM meta WHERE key='ov_cal'", null)
        // True only when the row exists and holds "1"; a missing row gives false.
        ovCal = c4.moveToFirst() && c4.getString(0) == "1"
        c4.close()
    }

    private fun writeAll() {
        val d = db.writableDatabase
        d.beginTransaction()
        try {
            // Rows are fully deleted and reinserted; meta rows are kept and replaced by key.
            d.delete("source", null, null); d.delete("gain", null, null)
            for (s in sources) {
                val v = ContentValues()
                v.put("id", s.id); v.put("name", s.name); v.put("kind", s.kind)
                v.put("types", JSONArray(s.types).toString()); v.put("created_at", s.createdAt); v.put("archived", if (s.archived) 1 else 0)
                d.insert("source", null, v)
            }
            for (g in gains) {
                val v = ContentValues()
                v.put("id", g.id); v.put("source_id", g.sourceId); v.put("type", g.type); v.put("amount", g.amount)
                v.put("gross", g.gross); v.put("date", g.date); v.put("status", g.status); v.put("expected_date", g.expectedDate)
                v.put("note", g.note); v.put("created_at", g.createdAt); v.put("updated_at", g.updatedAt)
                d.insert("gain", null, v)
            }
            d.execSQL("INSERT OR REPLACE INTO meta(key,value) VALUES('kinds',?)", arrayOf(JSONArray(kinds).toString()))
            d.execSQL("INSERT OR REPLACE INTO meta(key,value) VALUES('ov_cal',?)", arrayOf(if (ovCal) "1" else "0"))
            d.setTransactionSuccessful()
        } finally { d.endTransaction() }
        // Rereading replaces the in-memory lists with database order, so records prepended by add
        // or restore get re-sorted by date.
        readAll(); Cloud.queuePush()
    }

    fun source(id: String) = sources.firstOrNull { it.id == id }
    fun name(id: String) = source(id)?.name ?: "未归类"
    fun live() = sources.filter { !it.archived }
    fun years(): List<Int> {
        val ys = gains.map { DateUtil.year(it.date) }.distinct().sortedDescending()
        // With no records, the current calendar year is the only entry.
        return ys.ifEmpty { listOf(Calendar.getInstance().get(Calendar.YEAR)) }
    }

    fun add(g: Gain) { gains = listOf(g) + gains; writeAll() }
    fun importAll(gs: List<Gain>, ss: List<Source>, ks: List<String>) { gains = gs.sortedByDescending { it.date }; sources = ss; if (ks.isNotEmpty()) kinds = ks; writeAll() }

    /**
     * Stamps updatedAt with the current time; an unknown id changes nothing but still rewrites
     * everything.
     */
    fun update(g: Gain) { gains = gains.map { if (it.id == g.id) g.copy(updatedAt = System.currentTimeMillis()) else it }; writeAll() }
    /**
     * Returns the removed records so restore can put them back.
     */
    fun remove(id: String): List<Gain> { val r = gains.filter { it.id == id }; gains = gains.filter { it.id != id }; writeAll(); return r }
    fun restore(list: List<Gain>) { gains = list + gains; writeAll() }
    fun markReceived(id: String) { gains = gains.map { if (it.id == id) it.copy(status = "received", updatedAt = System.currentTimeMillis()) else it }; writeAll() }

    fun addSource(s: Source) { sources = sources + s; writeAll() }
    fun editSource(s: Source) { sources = sources.map { if (it.id == s.id) s else it }; writeAll() }
    fun renameTypeInSource(sourceId: String, from: String, to: String) {
        // distinct merges a rename onto an existing type, e.g. [a, b] renaming a to b gives [b].
        sources = sources.map { if (it.id == sourceId) it.copy(types = it.types.map { t -> if (t == from) to else t }.distinct()) else it }
        gains = gains.map { if (it.sourceId == sourceId && it.type == from) it.copy(type = to) else it }
        writeAll()
    }
    /**
     * Records already using the dropped type keep it.
     */
    fun dropType(sourceId: String, t: String) { sources = sources.map { if (it.id == sourceId) it.copy(types = it.types.filter { x -> x != t }) else it }; writeAll() }
    /**
     * Toggles, so the same call also unarchives.
     */
    fun archiveSource(id: String) { sources = sources.map { if (it.id == id) it.copy(archived = !it.archived) else it }; writeAll() }
    fun deleteSource(id: String, withGains: Boolean) {
        sources = sources.filter { it.id != id }
        // Kept records get an empty sourceId, which name() shows as "未归类".
        gains = if (withGains) gains.filter { it.sourceId != id } else gains.map { if (it.sourceId == id) it.copy(sourceId = "") else it }
        writeAll()
    }

    fun addKind(k: String) { if (k !in kinds) { kinds = kinds + k; writeAll() } }
    /**
     * Renaming onto an existing kind merges the two through distinct.
     */
    fun renameKind(from: String, to: String) { kinds = kinds.map { if (it == from) to else it }.distinct(); sources = sources.map { if (it.kind == from) it.copy(kind = to) else it }; writeAll() }
    fun dropKind(k: String, moveTo: String) { kinds = kinds.filter { it != k }; sources = sources.map { if (it.kind == k) it.copy(kind = moveTo) else it }; writeAll() }

    /**
     * Resets kinds to the defaults; ovCal is left as is.
     */
    fun wipe() { gains = emptyList(); sources = emptyList(); kinds = listOf("工作", "接单", "其他"); writeAll() }
    fun setStatus(id: String, status: String) { gains = gains.map { if (it.id == id) it.copy(status = status, updatedAt = System.currentTimeMillis()) else it }; writeAll() }
    fun setOvCalStyle(on: Boolean) { ovCal = on; db.writableDatabase.execSQL("INSERT OR REPLACE INTO meta(key,value) VALUES('ov_cal',?)", arrayOf(if (on) "1" else "0")) }
}
