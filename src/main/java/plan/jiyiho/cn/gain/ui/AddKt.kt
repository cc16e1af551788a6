package plan.jiyiho.cn.gain.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import plan.jiyiho.cn.gain.data.DateUtil
import plan.jiyiho.cn.gain.ui.theme.Canvas
import plan.jiyiho.cn.gain.ui.theme.Ink

// ═══ 浮层：日历 ═══

@Composable
fun CalendarDialog(
    selected: String,  // ISO date string
    title: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Seeded once from selected and not keyed on it, so month paging stays local to this dialog.
    // cm is a 0-based month index (0..11).
    var cy by remember { mutableStateOf(DateUtil.year(selected)) }
    var cm by remember { mutableStateOf(DateUtil.monthIndex(selected)) }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.width(300.dp).background(Color(0xF7FFFFFF), RoundedCornerShape(16.dp))
                .border(1.dp, Canvas.rule, RoundedCornerShape(16.dp)).padding(16.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("$cy ${DateUtil.cnMonthLong(cm)}", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.weight(1f))
                Text("‹", fontSize = 18.sp, color = Ink.black55,
                    modifier = Modifier.clickable {
                        // Stepping back from January wraps to December of the previous year.
                        if (cm == 0) { cm = 11; cy-- } else cm--
                    }.padding(horizontal = 10.dp))
                Text("›", fontSize = 18.sp, color = Ink.black55,
                    modifier = Modifier.clickable {
                        // Stepping forward from December wraps to January of the next year.
                        if (cm == 11) { cm = 0; cy++ } else cm++
                    }.padding(horizontal = 10.dp))
            }
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth()) {
                listOf("日", "一", "二", "三", "四", "五", "六").forEach { w ->
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        Text(w, fontSize = 10.sp, color = Ink.black38)
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            // Subtracting 1 turns the 1-based weekday into the number of blank cells before day 1,
            // matching the Sunday-first header.
            val firstDow = DateUtil.firstDayOfMonth(cy, cm) - 1
            val daysN = DateUtil.daysInMonth(cy, cm)
            // Ceiling division of the used cells by 7. With 5 blanks and 31 days, (5 + 31 + 6) / 7
            // = 6 rows.
            val rows = (firstDow + daysN + 6) / 7
            for (r in 0 until rows) {
                Row(Modifier.fillMaxWidth()) {
                    for (c in 0..6) {
                        // Cells before the first or after the last day get dn outside 1..daysN.
                        // With firstDow 3, row 0 gives -2, -1, 0, then 1 at column 3.
                        val dn = r * 7 + c - firstDow + 1
                        // Blank cells still get a weighted box so every row keeps seven equal
                        // columns.
                        Box(
                            Modifier.weight(1f).height(34.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (dn in 1..daysN) {
                                val iso = DateUtil.iso(cy, cm, dn)
                                // Selection matches by string equality, so selected must use the
                                // same format DateUtil.iso produces.
                                val isSel = iso == selected
                                val isToday = iso == DateUtil.today()
                                Box(
                                    Modifier.width(30.dp).height(30.dp)
                                        .background(
                                            if (isSel) Ink.black92 else Color.Transparent,
                                            RoundedCornerShape(9.dp)
                                        )
                                        .clickable { onPick(iso) },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        "$dn",
                                        fontSize = 13.sp,
                                        color = if (isSel) Color.White
                                        else if (isToday) Ink.black92 else Ink.black55,
                                        fontWeight = if (isToday) FontWeight.SemiBold
                                        else FontWeight.Normal,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(title, fontSize = 11.sp, color = Ink.black16)
        }
    }
}
