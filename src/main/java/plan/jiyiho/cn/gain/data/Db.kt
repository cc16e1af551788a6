/*
 * SQLite helper for gain.db at schema version 3, with tables source, gain and meta plus a date
 * index on gain. onCreate builds the latest layout directly, while onUpgrade adds any missing
 * columns in sequence.
 */
package plan.jiyiho.cn.gain.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** 本地 SQLite：3 张表（来源/收入/元信息）。 */
class Db(ctx: Context) : SQLiteOpenHelper(ctx, "gain.db", null, SCHEMA) {
    /**
     * Raising SCHEMA makes existing installs run onUpgrade, which needs a matching `oldV <` block.
     */
    companion object { const val SCHEMA = 3 }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE source(
            id TEXT PRIMARY KEY, name TEXT NOT NULL, kind TEXT, types TEXT,
            created_at TEXT, archived INTEGER DEFAULT 0)""")
        db.execSQL("""CREATE TABLE gain(
            id TEXT PRIMARY KEY, source_id TEXT, type TEXT, amount REAL, gross REAL,
            date TEXT, status TEXT, expected_date TEXT, note TEXT,
            created_at INTEGER, updated_at INTEGER)""")
        db.execSQL("CREATE TABLE meta(key TEXT PRIMARY KEY, value TEXT)")
        // Dates are stored as yyyy-MM-dd text, which sorts lexically in date order.
        db.execSQL("CREATE INDEX idx_gain_date ON gain(date)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldV: Int, newV: Int) {
        // These are separate ifs, not else-if, so a version-1 database gets both columns.
        if (oldV < 2) {
            // 版本 2：gain 表加 gross 列
            db.execSQL("ALTER TABLE gain ADD COLUMN gross REAL DEFAULT 0")
        }
        if (oldV < 3) {
            // 版本 3：source 表加 archived 列
            db.execSQL("ALTER TABLE source ADD COLUMN archived INTEGER DEFAULT 0")
        }
    }
}
