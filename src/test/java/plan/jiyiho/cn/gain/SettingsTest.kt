/*
 * Checks the settings page: CSV and encrypted export, clearing, import from a backup, and the
 * refusal of bad passwords and files. It also covers the calendar and accent switches and the
 * about rows with the update check. pick answers each document picker by waiting for the
 * activity's for-result request and returning a temporary file as the chosen document. opened
 * reads the ACTION_VIEW intent Robolectric recorded for a link.
 */
package plan.jiyiho.cn.gain

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import plan.jiyiho.cn.gain.data.Crypto
import plan.jiyiho.cn.gain.data.Db
import plan.jiyiho.cn.gain.data.Gain
import plan.jiyiho.cn.gain.data.Source
import plan.jiyiho.cn.gain.data.Store

// Tall enough that the whole settings page is on screen (performScrollTo would wait on the queued scroll).
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SettingsTest {
    @get:Rule(order = 0) val fresh = Fresh()
    // With the rule's default (unconfined) dispatcher a task resuming from Dispatchers.IO runs on the IO thread,
    // which then recomposes and lays out the views (CalledFromWrongThreadException); queued here, it resumes on
    // the main thread as on a phone.
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    /**
     * Holds the exported and picked files; the folder is removed after each test.
     */
    @get:Rule(order = 2) val dir = TemporaryFolder()

    private val sources = setOf(Source("s1", "公司", "工作", listOf("工资")), Source("s2", "出版社", "接单", listOf("稿费", "版税")))
    /**
     * g2 comes before g1 here; g1's note holds a comma and quotes, which the CSV has to quote. The
     * import must give Store.gains in this same order.
     */
    private val gains = listOf(
        Gain("g2", "s2", "版税", 50.5, "2025-03-09", "pending", "2025-04-01", gross = 60.0, createdAt = 2),
        Gain("g1", "s1", "工资", 8000.0, "2025-03-02", "received", note = "三月,含\"补贴\"", createdAt = 1),
    )
    private fun seed() = rule.runOnIdle { sources.forEach(Store::addSource); gains.forEach(Store::add) }
    /**
     * Unlike the other files' tap, this neither scrolls nor waits; the tall screen keeps every row
     * visible.
     */
    private fun tap(t: String) = rule.onNode(hasText(t) and hasClickAction() and isEnabled()).performClick()
    private fun type(i: Int, s: String) = rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(s)
    private fun shows(t: String) = rule.waitUntilAtLeastOneExists(hasText(t), 10_000)
    /**
     * Takes the next activity the app started, checks it is a view intent and returns its uri.
     */
    private fun opened() = shadowOf(rule.activity).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); it.dataString }
    // The system's document picker is answered with a file.
    private fun pick(f: File): File {
        val a = shadowOf(rule.activity)
        // The picker request is made after the click is processed, so wait until it is recorded.
        rule.waitUntil(10_000) { a.peekNextStartedActivityForResult() != null }
        // Answers that request with RESULT_OK and the file's uri, which the app then writes to or
        // reads from.
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        return f
    }

    @Test fun settingsExportClearAndImport() {
        seed()
        tap("设置")
        tap("导出 CSV")
        val csv = pick(dir.newFile("a.csv"))
        shows("已导出 CSV · 2 笔")
        // The CSV starts with a byte order mark and ends lines with CRLF, listing g1 before g2. It
        // writes a missing gross as 0.0 and a missing expected date as empty, and quotes the note
        // with its inner quotes doubled.
        assertEquals("\uFEFF日期,来源,子类型,实得,应发,状态,预计到账,备注\r\n" +
            "2025-03-02,公司,工资,8000.0,0.0,已到账,,\"三月,含\"\"补贴\"\"\"\r\n" +
            "2025-03-09,出版社,版税,50.5,60.0,待到账,2025-04-01,\r\n", csv.readText())

        tap("导出加密备份")
        // The same password goes in both fields, so the length and match checks pass.
        type(0, "春眠不觉晓abc"); type(1, "春眠不觉晓abc"); tap("确定")
        val bak = pick(dir.newFile("b.gain"))
        shows("已导出加密备份 · 2 笔，口令记得单独存")
        // The backup starts with the 8-byte header GAINBKP1.
        assertEquals("GAINBKP1", String(bak.readBytes(), 0, 8))

        tap("清除本地数据"); tap("确认清除")
        assertTrue(Store.gains.isEmpty() && Store.sources.isEmpty())
        // Counts the rows of both tables in one query, showing the clear reached the database and
        // not only Store's lists.
        Db(rule.activity).readableDatabase.rawQuery("SELECT (SELECT COUNT(*) FROM gain) + (SELECT COUNT(*) FROM source)", null)
            .use { it.moveToFirst(); assertEquals(0, it.getInt(0)) }

        tap("设置"); tap("从备份导入")
        pick(bak)
        shows("这份备份的口令")
        type(0, "春眠不觉晓abc"); tap("确定")
        // The preview compares the backup's counts with the local 0 before anything is replaced.
        shows("备份里有 2 笔所得、2 个来源；本机现在是 0 笔。导入后本机的会被替换。")
        tap("确认导入 2 笔")
        rule.waitUntil(10_000) { Store.gains.size == 2 }
        // updatedAt is left out by zeroing it on both sides; every other field and the order must
        // match.
        assertEquals(gains.map { it.copy(updatedAt = 0) }, Store.gains.map { it.copy(updatedAt = 0) })
        assertEquals(sources, Store.sources.toSet())
    }

    /**
     * Export refuses a 7-character password, then mismatched ones, and cancelling starts no
     * picker. Import refuses a file with the wrong header before asking for a password. A sealed
     * file then fails with a wrong password and, with the right one, is refused for holding
     * another app's data. The local gains stay untouched throughout.
     */
    @Test fun shortOrMismatchedPasswordsWrongPasswordsAndForeignFilesAreRefused() {
        seed()
        tap("设置"); tap("导出加密备份")
        type(0, "1234567"); type(1, "1234567"); tap("确定")
        shows("太短了，至少 8 位。")
        type(0, "12345678"); tap("确定")
        shows("两次输的不一样。")
        tap("取消")
        assertNull(shadowOf(rule.activity).peekNextStartedActivityForResult())

        tap("从备份导入")
        // The header differs from GAINBKP1 in its last character, so the file is refused before
        // any password is asked.
        pick(dir.newFile("x.gain").apply { writeText("GAINBKP0 not a backup") })
        shows("这不是 Gain 的 .gain 备份文件")
        // Sealed the way a backup is, but holding no Gain data.
        tap("从备份导入")
        // Crypto.sealFile builds a file that opens with 12345678 but holds another app's JSON.
        pick(dir.newFile("y.gain").apply { writeBytes(Crypto.sealFile("{\"app\":\"Other\"}", "12345678", ByteArray(16), ByteArray(12))) })
        shows("这份备份的口令")
        type(0, "87654321"); tap("确定")
        shows("口令不对，再试一次。")
        type(0, "12345678"); tap("确定")
        shows("解开了，但内容不是 Gain 备份")
        assertEquals(2, Store.gains.size)
    }

    /**
     * Draws the whole window to a bitmap in native graphics mode and collects its distinct pixel
     * colours. Red shows and teal does not at first; after the calendar is turned on and the
     * second accent picked, teal shows and red is gone.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun calendarSwitchAndAccentChangeTheOverview() {
        fun colors() = rule.activity.window.decorView.let { v -> Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) } }
            .run { IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }.toSet() }
        val (red, teal) = 0xFFC43D24.toInt() to 0xFF0F7A6B.toInt()
        assertTrue(red in colors() && teal !in colors())
        tap("设置")
        rule.onNode(hasClickAction() and hasParent(hasText("月历概览"))).performClick()
        shows("已开启")
        rule.onAllNodes(hasClickAction() and hasParent(hasText("强调色")))[1].performClick()
        tap("概览")
        // 六 is expected on the overview once the calendar is on.
        rule.onNodeWithText("六").assertExists()
        assertTrue(Store.ovCal)
        // The switch is stored in the meta table under ov_cal as 1.
        Db(rule.activity).readableDatabase.rawQuery("SELECT value FROM meta WHERE key='ov_cal'", null)
            .use { it.moveToFirst(); assertEquals("1", it.getString(0)) }
        colors().let { assertTrue(teal in it && red !in it) }
    }

    /**
     * Checks that the version name is shown and that each about row opens its link. A manual check
     * then replaces the start-up result: an older manifest hides the download card, the default
     * one brings it back, and its button opens the manifest's url.
     */
    @Test fun aboutRowsLinksAndUpdateCheck() {
        tap("设置")
        rule.onNodeWithText(BuildConfig.VERSION_NAME).assertExists()
        for ((t, u) in listOf("反馈社区" to "https://shop.example/app/#/com/gain", "隐私政策" to "https://site.example/Gain/privacy.html",
            "用户协议" to "https://site.example/Gain/terms.html")) { tap(t); assertEquals(u, opened()) }
        shows("v1.1.0 可下载") // the check at start
        Fresh.setManifest("{\"version\":\"1.0.0\",\"code\":1}")
        tap("检查更新")
        shows("已是最新版 v1.0.0")
        rule.onNodeWithText("下载 v1.1.0").assertDoesNotExist()
        // Restores the manifest Fresh loads for each test.
        Fresh.setManifest(File("stubs/app.json").readText())
        tap("检查更新")
        shows("新版本 v1.1.0 可以下载了")
        tap("下载 v1.1.0")
        assertEquals("https://app.example/Gain/Gain-1.1.0.apk", opened())
    }
}
