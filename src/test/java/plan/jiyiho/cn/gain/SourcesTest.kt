/*
 * Robolectric tests drive MainActivity through the sources screens and check the results in Store
 * and in the SQLite file. They cover listing, archiving, deleting with undo, the detail page,
 * creating sources and editing their kinds and subtypes, and pixels of the yearly chart. Each UI
 * step goes through tap, hold or type, which act on an enabled, clickable node and then wait for
 * idle. Data is put in on the main thread through seed or runOnIdle before the screen that reads
 * it is opened. The last test calls Store directly.
 */
package plan.jiyiho.cn.gain

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import plan.jiyiho.cn.gain.data.DateUtil
import plan.jiyiho.cn.gain.data.Db
import plan.jiyiho.cn.gain.data.Gain
import plan.jiyiho.cn.gain.data.Source
import plan.jiyiho.cn.gain.data.Store
import plan.jiyiho.cn.gain.ui.theme.AccentTheme

/**
 * The qualifier sets a 1000dp-tall screen. NATIVE graphics makes views draw real pixels, which
 * stats samples from a bitmap.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SourcesTest {
    /**
     * Order 0 makes this the outer rule, so its setup runs before the activity starts and its
     * teardown runs after it closes.
     */
    @get:Rule(order = 0) val fresh = Fresh()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is read once per test instance, so every gain dated today falls in the current month
     * and year that stats computes.
     */
    private val today = DateUtil.today()
    /**
     * Source s1 is always added before the gains, so gains that point at s1 have a source. Call
     * with no gains to get s1 alone.
     */
    private fun seed(vararg g: Gain) = rule.runOnIdle {
        Store.addSource(Source("s1", "稿费", "工作", listOf("约稿", "专栏")))
        g.forEach { Store.add(it) }
    }
    /**
     * Plain labels and disabled copies of the same text are skipped. onNode fails if more than one
     * node still matches.
     */
    private fun node(t: String) = rule.onNode(hasText(t) and hasClickAction() and isEnabled())
    private fun tap(t: String) = press(node(t))
    /**
     * performScrollTo throws for nodes outside a scrollable container. runCatching ignores that,
     * so bottom-bar items can be pressed too.
     */
    private fun press(n: SemanticsNodeInteraction) { runCatching { n.performScrollTo() }; n.performClick(); rule.waitForIdle() }
    private fun hold(t: String) { node(t).performTouchInput { longClick() }; rule.waitForIdle() }
    /**
     * This fills the last node that accepts text, then confirms the dialog with 确定.
     */
    private fun type(v: String) { rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(v); tap("确定") }
    private fun shows(t: String) = rule.onNodeWithText(t).assertExists()
    private fun gone(t: String) = rule.onNodeWithText(t).assertDoesNotExist()
    /**
     * single also fails on duplicates, so it checks that the name is unique.
     */
    private fun src(name: String) = Store.sources.single { it.name == name }

    @Test fun sources() {
        seed(Gain("g1", "s1", "约稿", 100.0, today, "received"), Gain("g2", "s1", "约稿", 50.0, today, "pending"))
        rule.runOnIdle { Store.addSource(Source("s2", "平台", "接单", listOf("单"))) }
        tap("来源")
        shows("工作"); shows("接单")
        // The description shows ¥100, not ¥150, because the 50 pending is left out.
        node("稿费").assert(hasContentDescription("¥100"))
        hold("稿费"); tap("归档")
        assertTrue(Store.source("s1")!!.archived)
        // 工作 disappears because s1 was its only source, and s2 is under 接单.
        shows("已归档"); gone("工作")
        hold("稿费"); tap("取消归档")
        assertFalse(Store.source("s1")!!.archived)
        gone("已归档")
        hold("稿费"); tap("删除")
        // The count of 2 includes the pending gain.
        shows("它名下有 2 笔所得。")
        tap("连同所得一起删除")
        assertEquals(listOf("s2"), Store.sources.map { it.id }); assertTrue(Store.gains.isEmpty())
        shows("已删除「稿费」")
        tap("撤销")
        // Compared as a set, since undo may put s1 back in a different place in the list.
        assertEquals(setOf("s1", "s2"), Store.sources.map { it.id }.toSet()); assertEquals(2, Store.gains.size)
        hold("稿费"); tap("删除"); tap("只删来源，所得保留")
        gone("稿费")
        assertEquals(listOf("s2"), Store.sources.map { it.id }); assertEquals(2, Store.gains.size)
        tap("撤销")
        assertEquals(2, Store.sources.size)
        // ¥100 again means the kept gains point at s1 once more after undo.
        node("稿费").assert(hasContentDescription("¥100"))
        // The file itself must show every gain pointing back at s1, not just the in-memory lists.
        Db(rule.activity).readableDatabase.rawQuery("SELECT DISTINCT source_id FROM gain", null).use { it.moveToFirst(); assertEquals(1, it.count); assertEquals("s1", it.getString(0)) }
    }

    /**
     * s1 has received 100+30=130 and pending 50+20=70. Gain e belongs to s2, so it must stay out
     * of both totals and out of the four "稿费 · " rows.
     */
    @Test fun sourceDetail() {
        seed(Gain("a", "s1", "约稿", 100.0, today, "received"), Gain("b", "s1", "专栏", 30.0, today, "received"),
            Gain("c", "s1", "约稿", 50.0, today, "pending"), Gain("d", "s1", "专栏", 20.0, today, "pending"))
        rule.runOnIdle { Store.addSource(Source("s2", "平台", "接单", listOf("单"))); Store.add(Gain("e", "s2", "单", 7.0, today, "received")) }
        tap("来源"); tap("稿费")
        shows("工作"); shows("所得 · 4 笔")
        rule.onNode(hasContentDescription("¥130")).assertExists(); rule.onNode(hasContentDescription("¥70")).assertExists()
        rule.onAllNodes(hasText("稿费 · ", substring = true)).assertCountEquals(4); gone("平台 · 单")
        tap("编辑")
        shows("编辑来源")
        tap("接单"); tap("保存")
        shows("已保存")
        assertEquals("接单", Store.source("s1")!!.kind)
        shows("接单")
        // More than one clickable node reads 来源 here. [0] takes the first in tree order, and 新来源
        // confirms the list screen opened.
        press(rule.onAllNodes(hasText("来源") and hasClickAction())[0])
        shows("新来源")
    }

    /**
     * Covers an empty name being refused, a duplicate name being refused, a kind added and renamed
     * while picked, deleting a kind in use, merging kinds by rename, and deleting a subtype that
     * records use.
     */
    @Test fun editASource() {
        tap("来源"); tap("新来源")
        tap("建好")
        shows("先给来源起个名字")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("稿费")
        // A new kind, picked, then renamed: the sheet's pick follows the rename.
        tap("管理"); press(rule.onAllNodes(hasText("添加") and hasClickAction())[0]); type("投资")
        tap("完成"); tap("投资")
        tap("管理"); tap("投资"); type("理财")
        // The new kind is added after the three defaults.
        assertEquals(listOf("工作", "接单", "其他", "理财"), Store.kinds)
        tap("完成")
        tap("添加"); type("约稿")
        tap("添加"); type("专栏")
        tap("建好")
        shows("已建好 · 稿费")
        assertEquals("理财" to listOf("约稿", "专栏"), src("稿费").let { it.kind to it.types })
        shows("理财")
        tap("新来源")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("稿费")
        tap("建好")
        shows("已经有同名来源了")
        assertEquals(1, Store.sources.size)
        // Deleting 理财 moves its source to the kind picked.
        tap("管理"); tap("理财"); tap("删除")
        shows("有 1 个来源正在用这个类型。")
        tap("改成「其他」")
        assertEquals(listOf("工作", "接单", "其他"), Store.kinds)
        assertEquals("其他", src("稿费").kind)
        // Renamed onto an existing kind, the two merge.
        rule.runOnIdle { Store.addSource(Source("s9", "平台", "工作", listOf("单"))) }
        tap("其他"); type("工作")
        assertEquals(listOf("工作", "接单"), Store.kinds)
        // Kinds are stored as a JSON array under the meta key "kinds", with 其他 already merged
        // away.
        Db(rule.activity).readableDatabase.rawQuery("SELECT value FROM meta WHERE key='kinds'", null).use { it.moveToFirst(); assertEquals("[\"工作\",\"接单\"]", it.getString(0)) }
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle()
        // One 工作 text means both sources sit under a single kind heading.
        rule.onAllNodes(hasText("工作")).assertCountEquals(1); shows("平台")
        // A subtype in use goes with its records moved to the next one.
        rule.runOnIdle { Store.add(Gain("g1", src("稿费").id, "约稿", 100.0, today, "received")) }
        hold("稿费"); tap("编辑")
        tap("约稿"); tap("删除")
        shows("有 1 笔记录用的是这个子类型。")
        tap("改成「专栏」")
        assertEquals("专栏", Store.gains.single().type)
        tap("保存")
        shows("已保存")
        assertEquals(listOf("专栏"), src("稿费").types)
    }

    @Test fun stats() {
        // o is six months away, so it is never m. Example: m=2 gives o=8, and (m+9)%12=11.
        val y = DateUtil.year(today); val m = DateUtil.monthIndex(today); val o = (m + 6) % 12
        seed(Gain("g1", "s1", "约稿", 300.0, today, "received"), Gain("g2", "s1", "约稿", 50.0, today, "pending"),
            Gain("g3", "s1", "专栏", 80.0, DateUtil.iso(y, o, 1), "received"),
            Gain("g4", "s1", "约稿", 120.0, DateUtil.iso(y - 1, m, 1), "received"),
            Gain("g5", "s1", "专栏", 300.0, DateUtil.iso(y, (m + 9) % 12, 1), "pending"))
        press(rule.onAllNodes(hasText("统计") and hasClickAction()).onLast())
        // Received 300+80=380 and pending 50+300=350. Last year's 120 is left out.
        shows("$y 年统计"); shows("已到账 ¥380 · 在路上 ¥350")
        // This month's bar stands in the accent colour above its label; an empty month has none.
        val v = rule.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // Drawing happens on the UI thread into one bitmap, so barAt and inked read the same
        // frame.
        val img = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { rule.runOnUiThread { v.draw(Canvas(it)) } }
        fun barAt(i: Int) = rule.onNodeWithText("${i + 1}月").fetchSemanticsNode().boundsInRoot.let {
            // The sample point is 10dp above the top centre of the month label.
            img.getPixel(it.center.x.toInt(), (it.top - with(rule.density) { 10.dp.toPx() }).toInt())
        }
        // Month (m+3)%12 never equals m, o or (m+9)%12, so it has no gains this year. Its pixel
        // serves as the background.
        val empty = (m + 3) % 12
        assertEquals(AccentTheme.RED.argb.toInt(), barAt(m))
        assertNotEquals(AccentTheme.RED.argb.toInt(), barAt(o)); assertNotEquals(barAt(empty), barAt(o))
        // Pending money is a dashed outline: on top of this month's solid bar, and alone in a month with only pending.
        fun inked(i: Int, from: Int, to: Int) = rule.onNodeWithText("${i + 1}月").fetchSemanticsNode().boundsInRoot.let { b ->
            val dp = rule.density.density
            (b.left.toInt() until b.right.toInt()).any { x -> ((b.top - to * dp).toInt()..(b.top - from * dp).toInt()).any { img.getPixel(x, it) != barAt(empty) } }
        }
        assertTrue(inked(m, 114, 135)); assertTrue(inked((m + 9) % 12, 9, 150)); assertFalse(inked(empty, 9, 150))
        tap("累计")
        // 累计 counts only months up to now. Example: m=2, o=8 gives 300, since g3 is still ahead.
        // g4 makes last year's figure 120.
        shows("今年累计 ¥${if (o < m) 380 else 300} · 去年同期 ¥120")
        tap("每月")
        // An empty month's bar does nothing; this month's opens the log at it alone.
        for (i in listOf(empty, m)) rule.onNodeWithText("${i + 1}月").performTouchInput { click(Offset(centerX, -20.dp.toPx())) }
        rule.waitForIdle()
        // Two 约稿 rows are g1 and g2. g4, in the same month last year, is not listed.
        shows("${m + 1}月"); rule.onAllNodes(hasText("稿费 · 约稿")).assertCountEquals(2); gone("稿费 · 专栏"); gone("$y 年统计")
    }

    @Test fun archivingHidesASourceFromTheAddSheetChips() {
        // Only s1, with no gains.
        seed()
        rule.runOnIdle { Store.addSource(Source("s2", "平台", "接单", listOf("单"))); Store.archiveSource("s1") }
        rule.onNodeWithText("记一笔").performTouchInput { click(Offset(centerX, -30.dp.toPx())) }; rule.waitForIdle()
        shows("平台"); gone("稿费")
        // A second archiveSource call is expected to bring the chip back, so the call works as a
        // toggle.
        rule.runOnIdle { Store.archiveSource("s1") }
        shows("稿费")
    }

    /**
     * Runs entirely on the main thread through Store calls, with no UI steps.
     */
    @Test fun recordsFollowTheirSourceThroughRenamesDropsAndDeletes() = rule.runOnIdle {
        Store.addSource(Source("s1", "稿费", "工作", listOf("约稿", "专栏", "连载")))
        Store.addSource(Source("s2", "平台", "接单", listOf("约稿")))
        listOf(Gain("a", "s1", "约稿", 1.0, today, "received"), Gain("b", "s1", "连载", 1.0, today, "received"),
            Gain("c", "s2", "约稿", 1.0, today, "received")).forEach(Store::add)
        // Renamed onto a subtype it already has, the two merge; only this source's records move.
        Store.renameTypeInSource("s1", "约稿", "专栏")
        // 约稿 merges into 专栏, so s1 keeps two subtypes.
        assertEquals(listOf("专栏", "连载"), Store.source("s1")!!.types)
        assertEquals(mapOf("a" to "专栏", "b" to "连载", "c" to "约稿"), Store.gains.associate { it.id to it.type })
        // 只删选项: the records keep the subtype.
        Store.dropType("s1", "连载")
        assertEquals(listOf("专栏"), Store.source("s1")!!.types)
        assertEquals("连载", Store.gains.single { it.id == "b" }.type)
        // A source deleted alone leaves its records unclassified, and no one else's.
        Store.deleteSource("s1", false)
        // Only s1's gains lose their source. "" is the unclassified id.
        assertEquals(mapOf("a" to "", "b" to "", "c" to "s2"), Store.gains.associate { it.id to it.sourceId })
        assertEquals("未归类", Store.name(""))
    }
}
