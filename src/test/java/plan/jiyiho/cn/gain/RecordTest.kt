/*
 * Runs the app's recording, editing, overview and log screens through the Compose UI on a fresh
 * install, then checks what Store and the SQLite tables hold. seed adds source s1 with two types,
 * then any gains, on the main thread. tap and press scroll when they can and wait for idle after
 * each click, and field picks text fields by their order on screen. The last two tests call
 * SaveAction and Agg directly: how a save picks its source and type, and how the same period last
 * year is summed.
 */
package plan.jiyiho.cn.gain

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import plan.jiyiho.cn.gain.data.Agg
import plan.jiyiho.cn.gain.data.DateUtil
import plan.jiyiho.cn.gain.data.Db
import plan.jiyiho.cn.gain.data.Gain
import plan.jiyiho.cn.gain.data.Source
import plan.jiyiho.cn.gain.data.Store
import plan.jiyiho.cn.gain.data.Update
import plan.jiyiho.cn.gain.ui.Draft
import plan.jiyiho.cn.gain.ui.Nav
import plan.jiyiho.cn.gain.ui.SaveAction

// Tall enough that the log's lazy list composes every month and its summary.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class RecordTest {
    /**
     * Fresh at order 0 resets the stub, the manifest and the Store and Cloud singletons before
     * MainActivity starts at order 1.
     */
    @get:Rule(order = 0) val fresh = Fresh()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The current year from DateUtil; the dates in theLog and the last test are built from it so
     * the log's default year shows them.
     */
    private val y = DateUtil.year(DateUtil.today())
    private fun seed(vararg g: Gain) = rule.runOnIdle {
        Store.addSource(Source("s1", "公司", "工作", listOf("工资", "奖金")))
        g.forEach { Store.add(it) }
    }
    private fun tap(t: String) = press(rule.onNode(hasText(t) and hasClickAction() and isEnabled()))
    /**
     * performScrollTo may throw when the node has no scrollable ancestor; runCatching ignores that
     * and the click still happens.
     */
    private fun press(n: SemanticsNodeInteraction) { runCatching { n.performScrollTo() }; n.performClick(); rule.waitForIdle() }
    /**
     * Text fields are indexed in composition order. field(0) is the amount, and later indices
     * depend on which fields the form currently shows.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
    private fun shows(t: String) = rule.onNodeWithText(t).assertExists()
    private fun gone(t: String) = rule.onNodeWithText(t).assertDoesNotExist()
    // The bottom bar's 记一笔 disc has no text; its label sits below it.
    private fun openAdd() { rule.onNodeWithText("记一笔").performTouchInput { click(Offset(centerX, -30.dp.toPx())) }; rule.waitForIdle() }

    /**
     * Source s0 is added first so that 公司 has to be picked. A save without an amount is refused
     * and writes nothing, and the second save stores every chosen field.
     */
    @Test fun recordAGain() {
        rule.runOnIdle { Store.addSource(Source("s0", "平台", "接单", listOf("稿费"))) }
        seed()
        openAdd()
        tap("记下")
        shows("先填金额")
        assertTrue(Store.gains.isEmpty())
        field(0).performTextInput("1234.5")
        // 昨天 sets yesterday's date and 待到账 makes the gain pending, which brings up the
        // expected-date picker. 28 picks that day in yesterday's month, as the row check expects.
        tap("公司"); tap("奖金"); tap("昨天"); tap("待到账"); tap("选预计到账日"); tap("28")
        field(1).performTextInput("十月奖金")
        // Expanding this row adds the gross field as the third text field.
        tap("这一笔还有应发数（可留空）")
        field(2).performTextInput("1500")
        tap("记下")
        shows("已记下 · 公司 ¥1,234.5")
        val yd = DateUtil.day(-1)
        // Reads the row through a new Db helper, so the check covers what reached the database
        // rather than Store's memory.
        Db(rule.activity).readableDatabase.rawQuery("SELECT source_id,type,amount,date,status,expected_date,note,gross FROM gain", null).use {
            assertEquals(1, it.count); it.moveToFirst()
            // Each column is compared as text; the expected date is day 28 in yesterday's year and
            // month.
            assertEquals(listOf("s1", "奖金", "1234.5", yd, "pending", DateUtil.iso(DateUtil.year(yd), DateUtil.monthIndex(yd), 28), "十月奖金", "1500"),
                (0..7).map { i -> it.getString(i) })
        }
        shows("公司 · 奖金") // the overview's 在路上 list
        tap("记录")
        shows("公司 · 奖金")
        // The only gain is pending, so it counts under 在路上 and the received total is ¥0.
        shows("共 1 笔 · 已到账 ¥0 · 在路上 ¥1,234.5")
    }

    /**
     * Marking as received, deleting and editing all act on g1. Each undo restores the earlier
     * state with the same id, and an edit changes the amount but keeps the id.
     */
    @Test fun workOnOneGain() {
        seed(Gain("g1", "s1", "工资", 100.0, DateUtil.today(), "pending", updatedAt = 1_700_000_000_000))
        // Store.add keeps the updatedAt the test gave, rather than stamping its own.
        assertEquals(1_700_000_000_000, Store.gains.single().updatedAt)
        tap("公司 · 工资"); tap("标为已到账")
        assertFalse(Store.gains.single().pending)
        shows("已标为到账")
        tap("撤销")
        assertTrue(Store.gains.single().pending)
        tap("公司 · 工资"); tap("删除")
        assertTrue(Store.gains.isEmpty())
        tap("撤销")
        assertEquals("g1", Store.gains.single().id)
        tap("公司 · 工资"); tap("编辑")
        shows("编辑所得")
        field(0).performTextReplacement("250")
        tap("保存")
        shows("已保存")
        assertEquals(250.0, Store.gains.single().amount, 0.0)
        assertEquals("g1", Store.gains.single().id)
    }

    /**
     * Two gains fall today and one falls on day 1 of this month last year. The first three money
     * figures are this month's received 300, this year's received 300 and last year's same period
     * 80, while the pending 50 is shown apart.
     */
    @Test fun theOverview() {
        val t = DateUtil.today()
        val (m, d) = DateUtil.monthIndex(t) to DateUtil.dayOfMonth(t)
        seed(Gain("g1", "s1", "工资", 300.0, t, "received"), Gain("g2", "s1", "奖金", 50.0, t, "pending"),
            Gain("g3", "s1", "工资", 80.0, DateUtil.iso(y - 1, m, 1), "received"))
        // 本月已到账, 今年已到账, 去年同期 come first, then the rows (MoneyText's description is its text).
        assertEquals(listOf("¥300", "¥300", "¥80"), rule.onAllNodes(hasContentDescription("¥", substring = true)).fetchSemanticsNodes()
            .take(3).map { it.config[SemanticsProperties.ContentDescription].single() })
        shows("在路上 ¥50")
        // The card only appears once the start-up update check has read the manifest, which can
        // finish after the first frame.
        rule.waitUntil(10_000) { Update.cardVisible() }
        shows("下载 v1.1.0")
        tap("隐藏到下一版")
        gone("下载 v1.1.0")
        // Several nodes read 统计; the first clickable one opens the statistics page.
        press(rule.onAllNodes(hasText("统计") and hasClickAction())[0])
        shows("$y 年统计")
        tap("概览"); tap("设置")
        // The clickable child of the 月历概览 row is its switch; this turns the calendar overview on.
        press(rule.onNode(hasClickAction() and hasParent(hasText("月历概览"))))
        tap("概览")
        // Today's calendar cell carries the day number with its received 300 and pending 50.
        rule.onNode(hasText("$d") and hasText("300") and hasText("50")).assertExists()
        // Tapping day 1 and then 记一笔 opens the form on that day, so the gain of 7 gets day 1 of
        // this month.
        tap("1")
        tap("记一笔")
        field(0).performTextInput("7")
        tap("记下")
        assertEquals(DateUtil.iso(y, m, 1), Store.gains.single { it.amount == 7.0 }.date)
    }

    /**
     * The log opens on the current year. The 待到账 status filter, a month header and the statistics
     * chart each narrow it, and the year picker switches it to last year.
     */
    @Test fun theLog() {
        tap("记录")
        shows("$y 年没有记录")
        seed(Gain("a", "s1", "奖金", 50.0, "$y-12-02", "received"), Gain("b", "s1", "工资", 200.0, "$y-01-09", "pending"),
            Gain("c", "s1", "工资", 300.0, "${y - 1}-03-05", "received"))
        // December is laid out above January, so months run newest first.
        assertTrue(rule.onNodeWithText("12月").fetchSemanticsNode().boundsInRoot.top < rule.onNodeWithText("1月").fetchSemanticsNode().boundsInRoot.top)
        shows("共 2 笔 · 已到账 ¥50 · 在路上 ¥200")
        // The 待到账 filter hides the received gain a, and the summary counts only b.
        tap("待到账")
        gone("公司 · 奖金"); shows("共 1 笔 · 已到账 ¥0 · 在路上 ¥200")
        tap("全部")
        // After 12月 is tapped, its gain a is hidden while January's b stays listed.
        tap("12月")
        gone("公司 · 奖金"); shows("公司 · 工资")
        tap("统计")
        // Clicks 20 dp above the chart's 1月 label, which opens the log on January alone with no
        // December header.
        rule.onNodeWithText("1月").performTouchInput { click(Offset(centerX, -20.dp.toPx())) }; rule.waitForIdle()
        shows("公司 · 工资"); gone("12月"); shows("共 1 笔 · 已到账 ¥0 · 在路上 ¥200")
        tap("记录"); shows("12月"); shows("共 2 笔 · 已到账 ¥50 · 在路上 ¥200")
        // The year button lists years; picking last year shows only gain c and its total.
        tap("$y 年"); tap("${y - 1}")
        shows("${y - 1} 年"); shows("共 1 笔 · 已到账 ¥300")
    }

    /**
     * SaveAction is called without UI, and closed counts how often it closes the form. A
     * non-numeric amount gives a toast and no close. With no sources the gain gets an empty source
     * id and type 其他. With an archived and a live source it takes the live s1 and its first type,
     * and the draft's expected date is not stored.
     */
    @Test fun saveFallsBackToTheFirstLiveSourceAndItsFirstType() = rule.runOnIdle {
        val nav = Nav()
        var closed = 0
        fun save(amount: String) = SaveAction(nav, null, { closed++ }, mutableStateOf(Draft(amount = amount, expected = "2020-01-01"))).invoke()
        save("abc")
        assertEquals("先填金额", nav.toast?.first); assertEquals(0, closed)
        save("5")
        // Joins the single saved gain's source id and type: an empty id and 其他.
        assertEquals(listOf("", "其他"), Store.gains.map { it.sourceId } + Store.gains.map { it.type })
        Store.addSource(Source("s0", "旧", "工作", listOf("甲"), archived = true))
        Store.addSource(Source("s1", "公司", "工作", listOf("工资", "奖金")))
        save("12")
        val g = Store.gains.first { it.amount == 12.0 }
        assertEquals(listOf("s1", "工资", ""), listOf(g.sourceId, g.type, g.expectedDate))
        // Only the two accepted saves called the close callback.
        assertEquals(2, closed)
    }

    @Test fun samePeriodLastYearCutsThisYearAtTheDayAndEarlierYearsTakeWholeMonths() {
        val list = listOf(y - 1, y - 2).flatMap { py ->
            listOf(Gain("${py}a", "s", "t", 10.0, "$py-02-10", "received"), Gain("${py}b", "s", "t", 20.0, "$py-02-20", "received"),
                Gain("${py}c", "s", "t", 5.0, "$py-02-05", "pending"))
        }
        // For year y, month index 1 and day 15, only y−1 counts and only its received gains up to
        // the 15th, giving 10. The pending 5 never counts.
        assertEquals(10.0, Agg.samePeriodLastYear(list, y, 1, 15), 0.0)
        // For y−1 the year before counts the whole month, so both received gains give 30.
        assertEquals(30.0, Agg.samePeriodLastYear(list, y - 1, 1, 15), 0.0)
    }
}
