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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.util.Calendar
import plan.jiyiho.cn.gain.data.DateUtil
import plan.jiyiho.cn.gain.data.Store
import plan.jiyiho.cn.gain.ui.theme.Canvas
import plan.jiyiho.cn.gain.ui.theme.Ink

/** 细线面板：纸底 + 1dp 线框，无阴影。 */
fun Modifier.sheetSurface(shape: Shape): Modifier =
    this.clip(shape)
        .background(Canvas.paper)
        .border(1.dp, Canvas.rule, shape)

/** 记一笔表单的编辑中状态；金额、应发等均保存为输入文本。 */
internal data class Draft(
    val amount: String = "",
    val sourceId: String = "",
    val type: String = "",
    val date: String = "",
    val pending: Boolean = false,
    val expected: String = "",
    val note: String = "",
    val gross: String = "",
)

/** 千分位分隔，保留负号与小数部分。 */
fun groupThousands(raw: String): String {
    val neg = raw.startsWith("-")
    val body = raw.removePrefix("-")
    val dot = body.indexOf('.')
    val intPart = if (dot >= 0) body.substring(0, dot) else body
    val frac = if (dot >= 0) body.substring(dot) else ""
    // Integer parts of three digits or fewer return the input unchanged. For example, "-1234567.5"
    // becomes "-1,234,567.5": the sign and fraction are split off and commas go only into the
    // integer part.
    if (intPart.length <= 3) return raw
    val sb = StringBuilder()
    // Digits are walked right to left so every third one gets a comma, then the result is reversed
    // back.
    intPart.reversed().forEachIndexed { i, c ->
        if (i > 0 && i % 3 == 0) sb.append(',')
        sb.append(c)
    }
    return (if (neg) "-" else "") + sb.reverse().toString() + frac
}

/** 去掉千分位以解析数值。 */
fun stripThousands(raw: String): Double? = raw.replace(",", "").toDoubleOrNull()

@Composable
fun AddSheet(nav: Nav, visible: Boolean, onDismiss: () -> Unit) {
    val editing = nav.editing
    // With no live source, a new draft starts with empty `sourceId` and `type`.
    val first = Store.live().firstOrNull()
    // The keys are `editing` and `nav.addSeq`, so the draft is rebuilt only when a different
    // record opens or a new add starts. `nav.addDate` is read and cleared inside this block, so a
    // seeded date applies to one opening and later reopens fall back to today.
    var draft by remember(editing, nav.addSeq) {
        val seedDate = nav.addDate
        nav.addDate = null
        mutableStateOf(
            if (editing == null)
                Draft(sourceId = first?.id ?: "", type = first?.types?.firstOrNull() ?: "", date = seedDate ?: DateUtil.today())
            else Draft(
                amount = trimNum(editing.amount),
                sourceId = editing.sourceId,
                type = editing.type,
                date = editing.date,
                pending = editing.pending,
                expected = editing.expectedDate,
                note = editing.note,
                gross = trimNum(editing.gross)
            )
        )
    }
    // ""=关闭；"day"=选收入日期；"expected"=选预计到账日期。日期一律走日历弹窗。
    var datePicker by remember { mutableStateOf("") }
    // Keyed only on `editing`. The gross field starts expanded only when an existing record has
    // gross above zero.
    var addGross by remember(editing) { mutableStateOf((editing?.gross ?: 0.0) > 0.0) }

    Sheet(visible, if (editing == null) "记一笔" else "编辑所得", onDismiss) {
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
        ) {
            Spacer(Modifier.height(18.dp))

            Row(
                verticalAlignment = Alignment.Bottom,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("¥", color = Ink.black38, fontSize = 26.sp)
                Spacer(Modifier.width(8.dp))
                BasicTextField(
                    value = draft.amount,
                    onValueChange = { draft = draft.copy(amount = it) },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(
                        color = if (draft.pending) Ink.black38 else accentColor(nav),
                        fontSize = 44.sp, fontWeight = FontWeight.Medium,
                        letterSpacing = (-1.5).sp
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    // 金额为空时显示灰色占位。
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            if (draft.amount.isEmpty()) {
                                Text("0", color = Ink.black38, fontSize = 44.sp, fontWeight = FontWeight.Medium)
                            }
                            inner()
                        }
                    },
                )
            }
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(Canvas.rule))
            Spacer(Modifier.height(8.dp))
            Text(hintOf(draft), color = Ink.black38, fontSize = 12.sp)

            Spacer(Modifier.height(24.dp))
            FieldLabel("来源", "最近使用")
            Spacer(Modifier.height(11.dp))
            ChipGrid(
                items = Store.live().map { it.name },
                selected = Store.name(draft.sourceId),
                dashed = "新来源",
                onSelect = { name ->
                    val src = Store.live().firstOrNull { it.name == name }
                    if (src != null) draft = draft.copy(sourceId = src.id, type = src.types.firstOrNull() ?: "")
                },
                onDashed = { nav.newSource() }
            )

            val srcTypes = Store.source(draft.sourceId)?.types ?: emptyList()
            // The subtype row appears only with two or more types. With one type, it was already
            // set when the source was picked.
            if (srcTypes.size > 1) {
                Spacer(Modifier.height(22.dp))
                FieldLabel("子类型", "")
                Spacer(Modifier.height(11.dp))
                ChipGrid(srcTypes, draft.type, onSelect = { draft = draft.copy(type = it) })
            }

            Spacer(Modifier.height(22.dp))
            FieldLabel("日期", DateUtil.dayLabel(draft.date))
            Spacer(Modifier.height(11.dp))
            ChipGrid(
                items = listOf("今天", "昨天", "前天", "更早"),
                selected = DateUtil.dayLabel(draft.date),
                onSelect = { label ->
                    // 今天/昨天/前天直接落日期，更早则打开日历。
                    val back = listOf("今天", "昨天", "前天").indexOf(label)
                    if (back >= 0) draft = draft.copy(date = LocalDate.now().minusDays(back.toLong()).toString())
                    else datePicker = "day"
                }
            )

            Spacer(Modifier.height(22.dp))
            FieldLabel("状态", if (draft.pending) "钱还没到，不进已获得" else "钱已到账")
            Spacer(Modifier.height(11.dp))
            Segmented(
                items = listOf("已到账", "待到账"),
                selectedIndex = if (draft.pending) 1 else 0,
                onSelect = { draft = draft.copy(pending = it == 1) }
            )
            if (draft.pending) {
                Spacer(Modifier.height(12.dp))
                val expLabel = if (draft.expected.isEmpty()) "选预计到账日" else "${DateUtil.cnDate(draft.expected)} 到账"
                Chip(expLabel, selected = draft.expected.isNotEmpty(), onClick = { datePicker = "expected" })
            }

            Spacer(Modifier.height(22.dp))
            FieldLabel("备注", "")
            Spacer(Modifier.height(8.dp))
            Underline(draft.note, onChange = { draft = draft.copy(note = it) }, placeholder = "10月工资")

            // 应发：默认折叠成「+ 这一笔还有应发数（可留空）」，点击展开成下划线输入；
            // 编辑既有流水且应发大于 0 时直接展开。
            Spacer(Modifier.height(16.dp))
            if (!addGross) {
                Row(
                    modifier = Modifier
                        .clickable(onClick = { addGross = true })
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    GainIcon("plus", Ink.black38, size = 12.dp)
                    Spacer(Modifier.width(6.dp))
                    Text("这一笔还有应发数（可留空）", color = Ink.black38, fontSize = 13.sp)
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("应发（税前含社保）", color = Ink.black38, fontSize = 13.sp)
                    Spacer(Modifier.width(10.dp))
                    Box(Modifier.weight(1f)) {
                        Underline(draft.gross, onChange = { draft = draft.copy(gross = it) }, placeholder = "0", compact = true)
                    }
                }
            }
            Spacer(Modifier.height(28.dp))
        }

        SheetFoot(
            label = if (editing == null) "记下" else "保存",
            onClick = {
                val amount = stripThousands(draft.amount)
                if (amount != null) {
                    Store.saveGain(
                        editing = editing,
                        amount = amount,
                        sourceId = draft.sourceId,
                        type = draft.type,
                        date = draft.date,
                        pending = draft.pending,
                        expectedDate = draft.expected,
                        note = draft.note,
                        gross = stripThousands(draft.gross) ?: 0.0
                    )
                    // Clearing `editing` changes the draft's remember key, so the next opening
                    // does not reuse this record.
                    nav.editing = null
                    onDismiss()
                }
            }
        )
    }

    // 日期选择：预填当前值，选中后写回对应日期并关闭弹窗。
    if (datePicker.isNotEmpty()) {
        // The expected-date picker opens on the income date when no expected date is set yet.
        val current = if (datePicker == "expected")
            (draft.expected.ifEmpty { draft.date })
        else draft.date
        val placeTitle = if (datePicker == "expected") "预计到账日" else "选日期"
        CalendarDialog(
            selected = current,
            title = placeTitle,
            onPick = { d ->
                draft = if (datePicker == "expected") draft.copy(expected = d)
                else draft.copy(date = d)
                datePicker = ""
            },
            onDismiss = { datePicker = "" }
        )
    }
}

/** 月历网格：六周 × 七列，周日打头；非当月位置留空。 */
@Composable
private fun MonthGrid(year: Int, month: Int, selected: LocalDate, ink: Color, onPick: (String) -> Unit) {
    // `Calendar` months are zero-based while `month` is 1-based, hence `month - 1`. Day 1 is set
    // so that DAY_OF_WEEK gives the weekday the month starts on.
    val cal = Calendar.getInstance().apply { set(year, month - 1, 1) }
    val first = cal.get(Calendar.DAY_OF_WEEK) // 1=周日…7=周六
    val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    // 把当月日排进 6×7 表格；非当月/溢出位置置空。
    val cells = MutableList<Int?>(42) { null }
    // Month days start at column `first - 1` (0 = Sunday). The highest index is 6 + 30 = 36
    // (Saturday start, 31 days), so 42 cells always fit and the unused cells stay null.
    for (d in 0 until daysInMonth) cells[(first - 1) + d] = d + 1

    Column(Modifier.fillMaxWidth()) {
        cells.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth()) {
                week.forEach { day ->
                    Box(
                        Modifier
                            .weight(1f)
                            .padding(vertical = 2.dp)
                            .clickable(enabled = day != null) {
                                // Zero-padded year-month-day, the same shape as the
                                // `LocalDate.toString()` values the quick chips and `draft.date`
                                // use.
                                if (day != null) onPick("%04d-%02d-%02d".format(year, month, day))
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        if (day != null) {
                            val date = LocalDate.of(year, month, day)
                            // The highlight compares `LocalDate` values, so only the exact day in
                            // this year and month is marked.
                            val sel = date == selected
                            Box(
                                Modifier
                                    .size(34.dp)
                                    .clip(CircleShape)
                                    .background(if (sel) Canvas.paper else Color.Transparent),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    "$day",
                                    color = if (sel) ink else Ink.text,
                                    fontSize = 14.sp,
                                    fontWeight = if (sel) FontWeight.Medium else FontWeight.Normal
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
