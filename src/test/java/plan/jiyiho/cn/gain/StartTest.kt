/*
 * Smoke tests and storage tests. StartTest checks the bottom bar, writes a screenshot, and checks
 * that back closes the add sheet. StartDataTest writes old-schema databases by hand, re-runs
 * Store.init, and expects version 3 with the new fields filled by defaults. It also expects the
 * old placeholder seed to be purged unless the user has a gain of their own. Each data test calls
 * Fresh's before() by hand between preparing the file and Store.init.
 */
package plan.jiyiho.cn.gain

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import plan.jiyiho.cn.gain.data.Gain
import plan.jiyiho.cn.gain.data.OldSeed
import plan.jiyiho.cn.gain.data.Source
import plan.jiyiho.cn.gain.data.Store

/**
 * NATIVE graphics makes the decor view draw real pixels for the PNG.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    /**
     * Order 0 puts this rule outside the activity rule.
     */
    @get:Rule(order = 0) val fresh = Fresh()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** The README's start command runs this: the first screen, saved as target/start.png. */
    @Test fun startsOnTheOverviewWithTheBottomBar() {
        // onLast allows for a label matched by more than one node.
        for (t in listOf("概览", "记录", "记一笔", "来源", "统计")) rule.onAllNodesWithText(t).onLast().assertExists()
        rule.waitForIdle()
        val v = rule.activity.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        // outputStream throws if the target directory is missing. PNG ignores the quality of 100.
        File("target/start.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun backClosesTheOpenSheet() {
        // The 记一笔 disc sits above its label.
        rule.onAllNodesWithText("记一笔").onLast().performTouchInput { click(Offset(centerX, -30.dp.toPx())) }
        rule.waitForIdle()
        // Two matches: the bar label and the open sheet.
        assertEquals(2, rule.onAllNodesWithText("记一笔").fetchSemanticsNodes().size)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // Advancing the clock by 1000 ms lets time-driven closing finish before the count.
        rule.mainClock.advanceTimeBy(1000); rule.waitForIdle()
        assertEquals(1, rule.onAllNodesWithText("记一笔").fetchSemanticsNodes().size)
    }
}

/**
 * There is no compose rule here, so no activity starts. Store is initialised straight from the
 * application context.
 */
@RunWith(AndroidJUnit4::class)
class StartDataTest {
    @get:Rule val fresh = Fresh()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test fun anOldDatabaseIsUpgradedToSchema3() {
        // v=1 has no gross column and v=2 has one. Neither has an archived column. d.version sets
        // the file's user version.
        for (v in 1..2) {
            ctx.deleteDatabase("gain.db")
            SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("gain.db"), null).use { d ->
                d.execSQL("CREATE TABLE source(id TEXT PRIMARY KEY, name TEXT NOT NULL, kind TEXT, types TEXT, created_at TEXT)")
                d.execSQL("CREATE TABLE gain(id TEXT PRIMARY KEY, source_id TEXT, type TEXT, amount REAL," +
                    (if (v == 2) " gross REAL," else "") + " date TEXT, status TEXT, expected_date TEXT, note TEXT, created_at INTEGER, updated_at INTEGER)")
                d.execSQL("CREATE TABLE meta(key TEXT PRIMARY KEY, value TEXT)")
                d.execSQL("INSERT INTO source VALUES('a','公司','工作','[\"工资\"]','2024-01')")
                d.execSQL("INSERT INTO gain(id,source_id,type,amount,date,status,created_at) VALUES('x','a','工资',100,'2024-01-05','received',1)")
                d.version = v
            }
            Fresh().apply { before() }
            Store.init(ctx)
            // archived must default to false for the old row.
            assertEquals(listOf(Source("a", "公司", "工作", listOf("工资"), "2024-01", false)), Store.sources)
            // gross is 0.0 whether the column was missing or NULL.
            assertEquals(0.0, Store.gains.single().gross, 0.0)
            // Archiving succeeds, so the upgraded table can store the flag.
            Store.archiveSource("a")
            assertTrue(Store.sources.single().archived)
            // Flag 0 opens read-write. The version is read from the file, not from Store.
            assertEquals(3, SQLiteDatabase.openDatabase(ctx.getDatabasePath("gain.db").path, null, 0).use { it.version })
        }
    }

    @Test fun theOldPlaceholderSeedIsPurgedAtStart() {
        Store.init(ctx)
        OldSeed.SOURCES.forEach { (id, name) -> Store.addSource(Source(id, name, "工作", listOf(name))) }
        // g01 is removed with the seed, so it counts as part of it.
        Store.add(Gain("g01", "s1", "工资", 1.0, "2024-01-01", "received"))
        Fresh().apply { before() }
        Store.init(ctx)
        assertEquals(emptyList<Source>(), Store.sources)
        assertEquals(emptyList<Gain>(), Store.gains)
        // One gain of the user's own keeps everything.
        OldSeed.SOURCES.forEach { (id, name) -> Store.addSource(Source(id, name, "工作", listOf(name))) }
        Store.add(Gain("g30", "s1", "工资", 1.0, "2024-01-01", "received"))
        Fresh().apply { before() }
        Store.init(ctx)
        // With g30, called the user's own, all six sources are kept.
        assertEquals(6, Store.sources.size)
    }
}
