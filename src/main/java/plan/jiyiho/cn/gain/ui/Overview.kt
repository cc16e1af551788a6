package plan.jiyiho.cn.gain.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.gain.data.Agg
import plan.jiyiho.cn.gain.data.DateUtil
import plan.jiyiho.cn.gain.data.Gain
import plan.jiyiho.cn.gain.data.Store
import plan.jiyiho.cn.gain.data.Update
import plan.jiyiho.cn.gain.ui.theme.Ink
import plan.jiyiho.cn.gain.ui.theme.Type

/** 概览：本月到账与在途、今年到账、去年同期；开了月历概览就摊成本月月历。 */
@Composable
fun Overview(nav: Nav) {
    val ctx = LocalContext.current
    val today = DateUtil.today()
    val y = DateUtil.year(today)
    val m = DateUtil.monthIndex(today)
    val d = DateUtil.dayOfMonth(today)
    val month = Agg.inMonth(Store.gains, y, m)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 26.dp)) {
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("$y 年 ${DateUtil.cnMonth(m)}", fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Link("stats", "统计", GoToStats(nav))
            Spacer(Modifier.width(14.dp))
            Link("settings", "设置") { nav.go(Tab.SETTINGS) }
        }
        Spacer(Modifier.height(26.dp))
        Text("本月已到账", color = Ink.black55, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        MoneyText("¥${fmt(Agg.received(month))}", hollow = false, fontSize = Type.hero, weight = 500,
            tracking = Type.heroTracking, solidColor = accentColor(nav))
        Spacer(Modifier.height(6.dp))
        Text("在路上 ¥${fmt(Agg.pending(month))}", color = Ink.black38, fontSize = 13.sp)
        Spacer(Modifier.height(18.dp))
        Row {
            Figure("今年已到账", Agg.received(Agg.inYear(Store.gains, y)))
            Figure("去年同期", Agg.samePeriodLastYear(Store.gains, y, m, d))
        }

        if (Update.cardVisible()) {
            Spacer(Modifier.height(22.dp))
            Column(Modifier.fillMaxWidth().sheetSurface(RoundedCornerShape(14.dp)).padding(horizontal = 16.dp, vertical = 6.dp)) {
                Row(Modifier.fillMaxWidth().pressTint { openInBrowser(ctx, Update.url, nav) }.padding(vertical = 10.dp)) {
                    Text("下载 v${Update.latest}", color = Ink.black92, fontSize = 15.sp)
                    Spacer(Modifier.weight(1f))
                    Text("在浏览器打开", color = Ink.black38, fontSize = 13.sp)
                }
                if (Update.notes.isNotEmpty()) Text(Update.notes, color = Ink.black38, fontSize = 11.sp, lineHeight = 18.sp)
                Row(Modifier.pressTint(onClick = DismissUpdate).padding(vertical = 10.dp)) {
                    Text("隐藏到下一版", color = Ink.black55, fontSize = 13.sp)
                }
            }
        }

        Spacer(Modifier.height(22.dp))
        if (Store.ovCal) {
            MonthCalendar(nav, y, m, d, month)
            if (nav.calDay != 0) {
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(DateUtil.cnDate(DateUtil.iso(y, m, nav.calDay)), color = Ink.black55, fontSize = 13.sp)
                    Spacer(Modifier.weight(1f))
                    Row(Modifier.pressable(OpenAddAtDay(nav, y, m)).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        GainIcon("plus", Ink.black92, size = 14.dp)
                        Spacer(Modifier.width(4.dp))
                        Text("记一笔", color = Ink.black92, fontSize = 14.sp)
                    }
                }
                month.filter { DateUtil.dayOfMonth(it.date) == nav.calDay }.forEach { GainRow(nav, it) }
            }
        } else {
            val pending = Store.gains.filter { it.pending }
            if (pending.isNotEmpty()) {
                SectionTitle("在路上")
                pending.forEach { GainRow(nav, it) }
                Spacer(Modifier.height(22.dp))
            }
            val recent = Store.gains.filter { !it.pending }.take(5)
            if (recent.isNotEmpty()) {
                SectionTitle("最近到账")
                recent.forEach { GainRow(nav, it) }
            }
        }
        Spacer(Modifier.height(40.dp))
    }
}

@Composable
private fun Link(icon: String, label: String, onClick: () -> Unit) {
    Row(Modifier.pressTint(onClick = onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        GainIcon(icon, Ink.black55, size = 16.dp)
        Spacer(Modifier.width(4.dp))
        Text(label, color = Ink.black55, fontSize = 13.sp)
    }
}

@Composable
private fun RowScope.Figure(label: String, v: Double) {
    Column(Modifier.weight(1f)) {
        Text(label, color = Ink.black38, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        MoneyText("¥${fmt(v)}", hollow = false)
    }
}

/** 本月月历：周日打头；格子写当天到账与在途，月外和未来的日子不可点，今天加粗。 */
@Composable
private fun MonthCalendar(nav: Nav, y: Int, m: Int, today: Int, month: List<Gain>) {
    val blank = DateUtil.firstDayOfMonth(y, m) - 1
    val n = DateUtil.daysInMonth(y, m)
    val days = (0 until (blank + n + 6) / 7 * 7).map { i ->
        val day = i - blank + 1
        val out = day !in 1..n
        val list = if (out) emptyList() else month.filter { DateUtil.dayOfMonth(it.date) == day }
        CalDay(day, Agg.received(list), Agg.pending(list), out, out || day > today, day == today)
    }
    Row(Modifier.fillMaxWidth()) {
        listOf("日", "一", "二", "三", "四", "五", "六").forEach { w ->
            Text(w, Modifier.weight(1f), color = Ink.black38, fontSize = 10.sp, textAlign = TextAlign.Center)
        }
    }
    Spacer(Modifier.height(4.dp))
    days.chunked(7).forEach { week ->
        Row(Modifier.fillMaxWidth()) { week.forEach { DayCell(nav, it) } }
    }
}

@Composable
private fun RowScope.DayCell(nav: Nav, c: CalDay) {
    val sel = !c.out && nav.calDay == c.day
    Column(
        Modifier.weight(1f).height(54.dp).padding(2.dp)
            .background(if (sel) Ink.black92 else Color.Transparent, RoundedCornerShape(9.dp))
            .pressTint(enabled = !c.inert, onClick = ToggleCalDay(nav, c))
            .padding(top = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (!c.out) {
            Text("${c.day}", fontSize = 13.sp,
                color = if (sel) Color.White else if (c.inert) Ink.black16 else if (c.today) Ink.black92 else Ink.black55,
                fontWeight = if (c.today) FontWeight.SemiBold else FontWeight.Normal)
            if (c.got > 0) Text(fmt(c.got), color = if (sel) Color.White else accentColor(nav), fontSize = 10.sp)
            if (c.pen > 0) Text(fmt(c.pen), color = if (sel) Color.White else Ink.black38, fontSize = 10.sp)
        }
    }
}
