package plan.jiyiho.cn.gain.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.gain.data.Agg
import plan.jiyiho.cn.gain.data.DateUtil
import plan.jiyiho.cn.gain.data.Store
import plan.jiyiho.cn.gain.ui.theme.Ink

/** 统计：今年逐月柱（到账实心、在途虚线，本月高亮，点柱跳到记录里那个月），或今年累计对去年同期。 */
@Composable
fun StatsScreen(nav: Nav) {
    val today = DateUtil.today()
    val y = DateUtil.year(today)
    val m = DateUtil.monthIndex(today)
    val year = Agg.inYear(Store.gains, y)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 26.dp)) {
        Spacer(Modifier.height(8.dp))
        Text("$y 年统计", fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(16.dp))
        Segmented(listOf("每月", "累计"), nav.statsTab) { nav.statsTab = it }
        Spacer(Modifier.height(22.dp))
        if (nav.statsTab == 0) {
            Text("已到账 ¥${fmt(Agg.received(year))} · 在路上 ¥${fmt(Agg.pending(year))}", color = Ink.black55, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))
            Bars(
                (0..11).map { i -> Agg.inMonth(year, y, i).let { Triple(i, Agg.received(it), Agg.pending(it)) } },
                highlight = m, accent = accentColor(nav),
                onPick = { nav.jumpToMonth(y, it) },
            )
        } else {
            // 今年与去年各自从一月累计到本月，逐月对比。
            val cum = (0..m).map { Agg.received(year.filter { g -> DateUtil.monthIndex(g.date) <= it }) }
            val pcum = (0..m).map { Agg.received(Agg.inYear(Store.gains, y - 1).filter { g -> DateUtil.monthIndex(g.date) <= it }) }
            Text("今年累计 ¥${fmt(cum.last())} · 去年同期 ¥${fmt(pcum.last())}", color = Ink.black55, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))
            AreaChart(cum, pcum, accent = accentColor(nav))
        }
        Spacer(Modifier.height(40.dp))
    }
}
