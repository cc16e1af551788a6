/*
 * Builds the bottom sheets for recording or editing a gain and for creating or editing a source,
 * plus the form widgets and dialogs they share. AddSheet seeds a Draft from nav.editing or the
 * first live source and keeps it in one MutableState. Field callbacks replace that state with
 * copies, and AmountChange and SaveAction receive the state object itself. Date choices go through
 * CalendarDialog, steered by a string mode. SourceSheet keeps name, kind and subtypes in separate
 * states keyed on the source and nav.srcSeq, edits kinds and subtypes through InputDialog, and
 * routes deletions of subtypes in use, and of any kind, through nav.ask.
 */
package plan.jiyiho.cn.gain.ui

import plan.jiyiho.cn.gain.data.DateUtil
import java.util.UUID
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.util.Calendar
import plan.jiyiho.cn.gain.data.Store
import plan.jiyiho.cn.gain.ui.theme.Canvas
import plan.jiyiho.cn.gain.ui.theme.Ink
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.window.Dialog
import plan.jiyiho.cn.gain.data.Source

/**
 * Joins the prefix, the current epoch milliseconds in base 36 and the first four characters of a
 * random UUID. Two calls in the same millisecond differ only in those four characters.
 */
fun newId(p: String) = p + System.currentTimeMillis().toString(36) + UUID.randomUUID().toString().take(4)

// 金额输入清洗：只留数字和一个小数点，至多两位小数
fun digits(s: String): String {
    // Keeps only digits and dots, so signs, commas and letters vanish: "-1,234.5a" becomes
    // "1234.5".
    var t = s.filter { it.isDigit() || it == '.' }
    // No dot gives one part and the text is returned unchanged; one dot gives two parts.
    val parts = t.split('.')
    // Dots after the first are dropped, so "1.2.3" becomes "1.23"; either way at most two decimals
    // are kept.
    t = if (parts.size > 2) parts[0] + "." + parts.drop(1).joinToString("").take(2) else if (parts.size == 2 && parts[1].length > 2) parts[0] + "." + parts[1].take(2) else t
    // A leading or trailing dot survives, so ".5" and "12." come back unchanged and the user can
    // keep typing; "1.234" becomes "1.23".
    return t
}

/**
 * Turns a stored amount into editable text. Zero or negative gives an empty field so the
 * placeholder shows, and whole numbers drop the fraction (1200.0 becomes "1200"). Other values use
 * Double.toString, so 12.5 stays "12.5".
 */
private fun trimNum(v: Double): String = if (v <= 0.0) "" else if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

/**
 * Chooses the line under the amount. A non-positive or unparsable amount gives the generic label.
 * A pending entry shows its expected date if set, otherwise the amount as still on the way.
 * Anything else shows the amount as received.
 */
private fun Draft.hintOf(): String {
    // Empty or partial input such as "" or "." does not parse and counts as 0, so it takes the
    // first branch.
    val n = amount.toDoubleOrNull() ?: 0.0
    return when {
        n <= 0 -> "实得金额"
        pending -> if (expected.isNotEmpty()) "预计 ${DateUtil.cnDate(expected)} 到账" else "¥${fmt(n)} 在路上，不计入已获得"
        else -> "¥${fmt(n)} 已到账"
    }
}

/** 细线面板：纸底 + 1dp 线框，无阴影。 */
fun Modifier.sheetSurface(shape: Shape): Modifier =
    this.clip(shape)
        .background(Canvas.paper)
        .border(1.dp, Canvas.rule, shape)

/** 千分位分隔，保留负号与小数部分。 */
fun groupThousands(raw: String): String {
    val neg = raw.startsWith("-")
    val body = raw.removePrefix("-")
    val dot = body.indexOf('.')
    val intPart = if (dot >= 0) body.substring(0, dot) else body
    val frac = if (dot >= 0) body.substring(dot) else ""
    // Integer parts of three digits or fewer need no separator, so "-999.5" is returned as is.
    if (intPart.length <= 3) return raw
    val sb = StringBuilder()
    // Walks the digits right to left and puts a comma before every third one. "1234567" reversed
    // is "7654321", which becomes "765,432,1" and reverses back to "1,234,567".
    intPart.reversed().forEachIndexed { i, c ->
        if (i > 0 && i % 3 == 0) sb.append(',')
        sb.append(c)
    }
    // The sign and the fractional part, dot included, are re-attached unchanged, so "-12345.678"
    // gives "-12,345.678".
    return (if (neg) "-" else "") + sb.reverse().toString() + frac
}

/** 去掉千分位以解析数值。 */
fun stripThousands(raw: String): Double? = raw.replace(",", "").toDoubleOrNull()

/**
 * Shows the add or edit sheet: with nav.editing null it records a new gain, otherwise it edits
 * that entry. Every field writes back into draftState, and the footer hands that same state object
 * to SaveAction.
 */
@Composable
fun AddSheet(nav: Nav, visible: Boolean, onDismiss: () -> Unit) {
    // Picks the title, the footer label and which seed the draft gets.
    val editing = nav.editing
    // The first live source gives the default source and subtype of a new draft. With no sources,
    // both default to empty strings.
    val first = Store.live().firstOrNull()
    // The draft is re-seeded only when the edited entry or nav.addSeq changes, so bumping addSeq
    // gives a fresh draft even while editing stays null.
    val draftState = remember(editing, nav.addSeq) {
        val seedDate = nav.addDate
        // nav.addDate is consumed here: it is read once and cleared, so a preset date seeds only
        // this draft and later seedings fall back to today.
        nav.addDate = null
        // Editing maps the stored entry back to text fields. Amount and gross go through trimNum,
        // so a gross of 0 shows as empty, and expectedDate becomes expected.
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
    // Delegated access reads and writes draftState.value, so each draft = draft.copy(...) below
    // replaces the whole draft and triggers recomposition.
    var draft by draftState
    // ""=关闭；"day"=选收入日期；"expected"=选预计到账日期。日期一律走日历弹窗。
    var datePicker by remember { mutableStateOf("") }
    // Keyed only on editing, so it resets when a different entry is opened but keeps its value
    // when only addSeq changes.
    var addGross by remember(editing) { mutableStateOf((editing?.gross ?: 0.0) > 0.0) }

    // The form column takes the remaining height with weight(1f) and scrolls, leaving SheetFoot
    // below it in view.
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
                // Every edit goes to AmountChange together with the state object, not to a local
                // lambda. The text greys out while pending, matching the hint that pending money
                // is not counted.
                BasicTextField(
                    value = draft.amount,
                    onValueChange = AmountChange(draftState),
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
                            // The placeholder is drawn before inner(), so typed text and the
                            // cursor sit on top of it.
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
            // Recomputed from the current draft on each recomposition, so it follows the amount
            // and status as they change.
            Text(draft.hintOf(), color = Ink.black38, fontSize = 12.sp)

            Spacer(Modifier.height(24.dp))
            FieldLabel("来源", "最近使用")
            Spacer(Modifier.height(11.dp))
            // Sources are shown and chosen by name, and Store.name maps the draft's id back to a
            // name for the highlight. Picking a name takes the first live source with that name,
            // so duplicate names resolve to the earlier one. It also resets the subtype to that
            // source's first type.
            ChipGrid(
                items = Store.live().map { it.name },
                selected = Store.name(draft.sourceId),
                dashed = "新来源",
                onSelect = { name ->
                    val src = Store.live().firstOrNull { it.name == name }
                    if (src != null) draft = draft.copy(sourceId = src.id, type = src.types.firstOrNull() ?: "")
                },
                onDashed = OpenSourceEditor(nav)
            )

            // An id with no matching source yields an empty list, which hides the subtype row.
            val srcTypes = Store.source(draft.sourceId)?.types ?: emptyList()
            // The row appears only with two or more choices; with one, the draft keeps the type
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
            // The chip whose text equals DateUtil.dayLabel(draft.date) is highlighted. indexOf
            // turns the label into a day offset: 今天 0, 昨天 1, 前天 2. "更早" gives -1 and opens the
            // calendar in "day" mode. Quick picks count back from the device's current date and
            // store it as ISO text.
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
            // Index 1 means pending. Switching back to received keeps any expected date already in
            // the draft.
            Segmented(
                items = listOf("已到账", "待到账"),
                selectedIndex = if (draft.pending) 1 else 0,
                onSelect = { draft = draft.copy(pending = it == 1) }
            )
            // The expected-date chip shows only while pending and opens the calendar in "expected"
            // mode.
            if (draft.pending) {
                Spacer(Modifier.height(12.dp))
                val expLabel = if (draft.expected.isEmpty()) "选预计到账日" else "${DateUtil.cnDate(draft.expected)} 到账"
                Chip(expLabel, selected = draft.expected.isNotEmpty(), onClick = { datePicker = "expected" })
            }

            Spacer(Modifier.height(22.dp))
            FieldLabel("备注", "")
            Spacer(Modifier.height(8.dp))
            // The note is stored exactly as typed, without trimming.
            Underline(draft.note, onChange = { draft = draft.copy(note = it) }, placeholder = "10月工资")

            // 应发：默认折叠成「+ 这一笔还有应发数（可留空）」，点击展开成下划线输入；
            // 编辑既有流水且应发大于 0 时直接展开。
            Spacer(Modifier.height(16.dp))
            if (!addGross) {
                // Tapping only expands the row; the draft's gross is unchanged until something is
                // typed.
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
                        // Gross is stored as typed. right = true gives the end-aligned, larger
                        // grey style.
                        Underline(draft.gross, onChange = { draft = draft.copy(gross = it) }, placeholder = "0", right = true)
                    }
                }
            }
            Spacer(Modifier.height(28.dp))
        }

        // SaveAction gets nav, the editing entry, the draft state and a completion lambda. The
        // lambda clears nav.editing before onDismiss, so the next open starts as a new entry.
        SheetFoot(
            label = if (editing == null) "记下" else "保存",
            onClick = SaveAction(nav, editing, {
                    nav.editing = null
                    onDismiss()
            }, draftState)
        )
    }

    // 日期选择：预填当前值，选中后写回对应日期并关闭弹窗。
    if (datePicker.isNotEmpty()) {
        // In expected mode an empty expected date falls back to the income date, so the calendar
        // opens on that month.
        val current = if (datePicker == "expected")
            (draft.expected.ifEmpty { draft.date })
        else draft.date
        val placeTitle = if (datePicker == "expected") "预计到账日" else "选日期"
        // onPick writes to the field matching the mode that opened the dialog. It then clears the
        // mode, which drops the dialog from the next composition.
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
    // Calendar months are zero-based, so month - 1 converts the 1-based month. Day 1 is set so the
    // weekday of the first can be read.
    val cal = Calendar.getInstance().apply { set(year, month - 1, 1) }
    val first = cal.get(Calendar.DAY_OF_WEEK) // 1=周日…7=周六
    // The actual maximum gives 28 to 31, depending on the month and leap year.
    val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    // 把当月日排进 6×7 表格；非当月/溢出位置置空。
    val cells = MutableList<Int?>(42) { null }
    // Day d+1 goes to index first-1+d, so a month starting on Tuesday (3) puts day 1 at index 2.
    // The largest index is 6+30 = 36, inside the 42 cells.
    for (d in 0 until daysInMonth) cells[(first - 1) + d] = d + 1

    Column(Modifier.fillMaxWidth()) {
        // Six chunks of seven always give six rows, even when the month fills only five.
        cells.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth()) {
                week.forEach { day ->
                    Box(
                        Modifier
                            .weight(1f)
                            .padding(vertical = 2.dp)
                            .clickable(enabled = day != null) {
                                // Emits zero-padded ISO text with the 1-based month, so month 3,
                                // day 7 gives "...-03-07".
                                if (day != null) onPick("%04d-%02d-%02d".format(year, month, day))
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        if (day != null) {
                            val date = LocalDate.of(year, month, day)
                            // Selection compares LocalDate values, so equal dates match whatever
                            // their text form.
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
                                    color = if (sel) ink else Ink.black92,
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

/**
 * Full-width white footer with one dark rounded button; taps go through pressable.
 */
@Composable
fun SheetFoot(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            // hairline along the top edge
            .drawBehind {
                // The 0.5dp hairline is converted to pixels at draw time.
                drawLine(Ink.black06, Offset(0f, 0f), Offset(size.width, 0f), 0.5.dp.toPx())
            }
            .padding(horizontal = 24.dp, vertical = 14.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .background(Ink.black92, RoundedCornerShape(14.dp))
                .pressable(onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text(label, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * Puts the label on the left and an optional grey hint pushed to the right edge by the weighted
 * spacer. An empty hint draws nothing.
 */
@Composable
fun FieldLabel(k: String, hint: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(k, fontSize = 13.sp, color = Ink.black55)
        Spacer(Modifier.weight(1f))
        if (hint.isNotEmpty()) Text(hint, fontSize = 12.sp, color = Ink.black38)
    }
}

/**
 * Dark action button for a Row. A primary button takes weight 1.6 against 1 for the others.
 */
@Composable
fun RowScope.FilledDark(label: String, danger: Boolean, onClick: () -> Unit, isPrimary: Boolean) {
    // Primary wins over danger: danger with isPrimary still gets the dark background and the
    // check.
    val isDanger = danger && !isPrimary
    val bg = if (isDanger) Canvas.danger else Ink.black86
    Row(
        modifier = Modifier
            .weight(if (isPrimary) 1.6f else 1f)
            .height(46.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .pressable(onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // draw check/cross icon
        Canvas(Modifier.size(14.dp)) {
            if (isDanger) {
                val sw = 1.7.dp.toPx()
                // The cross runs corner to corner inside a 4.5dp inset of the 14dp canvas.
                val pad = 4.5.dp.toPx()
                drawLine(Color.White, Offset(pad, pad), Offset(size.width - pad, size.height - pad), sw, StrokeCap.Round)
                drawLine(Color.White, Offset(size.width - pad, pad), Offset(pad, size.height - pad), sw, StrokeCap.Round)
            } else {
                val sw = 2.2.dp.toPx()
                // The check is two strokes through fractions of the canvas: down from (20%, 52%)
                // to (42%, 74%), then up to (80%, 30%).
                drawLine(Color.White, Offset(size.width * 0.20f, size.height * 0.52f), Offset(size.width * 0.42f, size.height * 0.74f), sw, StrokeCap.Round)
                drawLine(Color.White, Offset(size.width * 0.42f, size.height * 0.74f), Offset(size.width * 0.80f, size.height * 0.30f), sw, StrokeCap.Round)
            }
        }
        Spacer(modifier = Modifier.width(6.dp))
        Text(label, fontSize = 14.5.sp, color = Color.White, fontWeight = FontWeight.Medium)
    }
}

/**
 * Single-line field drawn with only a bottom rule, which darkens while focused. right gives
 * end-aligned, larger grey text. mask hides the input and asks for a password keyboard.
 */
@Composable
fun Underline(value: String, onChange: (String) -> Unit, placeholder: String, right: Boolean = false, mask: Boolean = false) {
    // Focus is local state, kept separately for each call site.
    var focused by remember { mutableStateOf(false) }
    Box(
        Modifier.fillMaxWidth()
            .drawBehind {
                val lineH = 1.dp.toPx()
                // The rule is a 1dp rect at the very bottom of the box, below the 12dp vertical
                // padding under the text.
                drawRect(color = if (focused) Ink.black55 else Canvas.rule, topLeft = Offset(0f, size.height - lineH), size = Size(size.width, lineH))
            }
            .padding(horizontal = 0.dp, vertical = 12.dp)
    ) {
        BasicTextField(
            value = value, onValueChange = onChange,
            modifier = Modifier.fillMaxWidth().onFocusEvent { focused = it.isFocused },
            textStyle = TextStyle(color = if (right) Ink.black55 else Ink.black92, fontSize = (if (right) 22 else 16).sp, textAlign = if (right) TextAlign.End else TextAlign.Start),
            singleLine = true,
            visualTransformation = if (mask) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = if (mask) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
            decorationBox = { inner ->
                Box {
                    // The placeholder draws under the field text only while value is empty, at the
                    // same size as the text.
                    if (value.isEmpty()) Text(placeholder, color = Ink.black16, fontSize = (if (right) 22 else 16).sp, modifier = if (right) Modifier.fillMaxWidth() else Modifier)
                    inner()
                }
            },
        )
    }
}

// Dialog with a title and a text field, plus OK, cancel and an optional delete action.
@Composable
fun InputDialog(
    title: String, initial: String, hint: String,
    canDelete: Boolean, onOk: (String) -> Unit, onDelete: () -> Unit, onDismiss: () -> Unit,
) {
    // Unkeyed remember takes initial only when the dialog enters composition. SourceSheet composes
    // its dialogs only while dlg is set, so each opening starts from the current target.
    var text by remember { mutableStateOf(initial) }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .width(300.dp)
                .background(Color(0xF5FFFFFF), RoundedCornerShape(16.dp))
                .border(1.dp, Canvas.rule, RoundedCornerShape(16.dp))
                .padding(18.dp),
        ) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(12.dp))
            Underline(text, { text = it }, hint)
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Enabled only when the trimmed text is non-empty, so onOk always receives
                // non-empty trimmed text, after the dialog is dismissed.
                Text("确定", fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    modifier = Modifier.clickable(enabled = text.trim().isNotEmpty()) {
                        val v = text.trim()
                        // 先关对话框再提交。
                        onDismiss()
                        onOk(v)
                    }.padding(vertical = 8.dp))
                // Delete calls onDelete first and dismisses afterwards, the reverse of the OK
                // order.
                if (canDelete) {
                    Text("删除", fontSize = 14.sp, color = Canvas.danger,
                        modifier = Modifier.clickable { onDelete(); onDismiss() }.padding(vertical = 8.dp))
                }
                // The weighted spacer pushes cancel to the far right.
                Spacer(Modifier.weight(1f))
                Text("取消", fontSize = 14.sp, color = Ink.black55,
                    modifier = Modifier.clickable(onClick = onDismiss).padding(vertical = 8.dp))
            }
        }
    }
}

// ---- 编辑来源弹层 ----
@Composable
fun SourceSheet(nav: Nav, visible: Boolean, onDismiss: () -> Unit) {
    // Null when no source id is set or the id is not found; null means a new source is being
    // created.
    val src = nav.sourceSheetId?.let { Store.source(it) }
    val seq = nav.srcSeq
    // Each field state is keyed on the source and nav.srcSeq, so opening another source or bumping
    // srcSeq reloads the values from the source.
    val nameState = remember(src, seq) { mutableStateOf(src?.name ?: "") }
    var name by nameState
    // A new source defaults to the second entry of Store.kinds, or "接单" when fewer than two exist.
    val kindState = remember(src, seq) { mutableStateOf(src?.kind ?: Store.kinds.getOrElse(1) { "接单" }) }
    var kind by kindState
    val typesState = remember(src, seq) { mutableStateOf(src?.types ?: emptyList()) }
    var types by typesState
    // Manage mode resets when srcSeq changes but not when only the source changes.
    var kindMgr by remember(seq) { mutableStateOf(false) }   // 类型行「管理」模式
    var dlg by remember { mutableStateOf("") }               // "" | "kind" | "type"
    // Passed as a state object to SourceSheetDropKind, together with kindState.
    val targetState = remember { mutableStateOf("") }        // 空=新增；否则=被编辑对象原名
    var target by targetState
    Sheet(visible, if (src == null) "新来源" else "编辑来源", onDismiss) {
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(16.dp))
            FieldLabel("名称", "")
            Spacer(Modifier.height(8.dp))
            Underline(name, { name = it }, "如 豆瓣阅读")
            Spacer(Modifier.height(22.dp))
            // 类型 —— 行内「管理」开关，切换编辑/完成
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("类型", color = Ink.black55, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                Text(
                    if (kindMgr) "完成" else "管理",
                    modifier = Modifier
                        .clickable { kindMgr = !kindMgr }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    color = if (kindMgr) Ink.black92 else Ink.black38, fontSize = 12.sp,
                    fontWeight = if (kindMgr) FontWeight.Medium else FontWeight.Normal
                )
            }
            Spacer(Modifier.height(11.dp))
            // In manage mode no kind is highlighted, and tapping one opens the rename dialog
            // instead of choosing it. The dashed add chip exists only in manage mode.
            ChipGrid(Store.kinds, selected = if (kindMgr) null else kind,
                onSelect = { k -> if (kindMgr) { target = k; dlg = "kind" } else { kind = k } },
                dashed = if (kindMgr) "添加" else null,
                onDashed = { target = ""; dlg = "kind" })
            Spacer(Modifier.height(22.dp))
            FieldLabel("子类型", "点一下可改名或删除")
            Spacer(Modifier.height(11.dp))
            // Subtypes have no selection: any tap opens the rename/delete dialog, and the dashed
            // chip adds a new one.
            ChipGrid(types, selected = null,
                onSelect = { t -> target = t; dlg = "type" },
                dashed = "添加", onDashed = { target = ""; dlg = "type" })
            Spacer(Modifier.height(18.dp))
            Text("来源只用来分类；每笔默认只记「到手多少」，应发在记一笔时可选补。", color = Ink.black38, fontSize = 11.5.sp, lineHeight = 17.sp)
            Spacer(Modifier.height(24.dp))
        }
        // SourceSheetSave receives nav, the source, onDismiss and the three field states
        // themselves. Edits to name, kind and subtypes reach it only through those states.
        SheetFoot(if (src == null) "建好" else "保存", SourceSheetSave(nav, src, onDismiss, nameState, typesState, kindState))
    }
    // 类型输入框（Dialog）
    if (dlg == "kind") InputDialog(if (target.isEmpty()) "新类型" else "重命名「$target」", target, "类型名称",
        canDelete = target.isNotEmpty() && Store.kinds.size > 1,
        onOk = { v -> if (v.isNotEmpty()) {
            // Adding or renaming a kind goes straight to Store. If the renamed kind was chosen
            // here, the local choice follows the new name. Delete is offered only for an existing
            // kind while two or more exist. It asks first, through nav.ask, with one
            // SourceSheetDropKind action per remaining kind.
            if (target.isEmpty()) Store.addKind(v) else Store.renameKind(target, v)
            if (kind == target) kind = v
        } },
        onDelete = {
            // 删除类型前先确认，并让用户选择把正在用它的来源改成哪个类型
            val others = Store.kinds.filter { it != target }
            nav.ask("删除类型「$target」", "有 ${Store.sources.count { it.kind == target }} 个来源正在用这个类型。",
                others.map { k ->
                    Action("改成「$k」", fn = SourceSheetDropKind(k, targetState, kindState))
                })
        },
        onDismiss = { dlg = "" })
    // Subtype edits change only the local list until the sheet is saved. Delete needs an existing
    // subtype and at least two in the list.
    if (dlg == "type") InputDialog(if (target.isEmpty()) "新子类型" else "重命名「$target」", target, "子类型名称",
        canDelete = target.isNotEmpty() && types.size > 1,
        onOk = { v -> if (v.isNotEmpty()) {
            // distinct() drops duplicates, so adding an existing name or renaming onto one leaves
            // one entry: renaming "a" to "b" in [a, b] gives [b].
            types = if (target.isEmpty()) (types + v).distinct() else types.map { if (it == target) v else it }.distinct()
        } },
        onDelete = {
            val old = target
            // 统计本来源下仍在用这个子类型的记录数
            val used = if (src != null) Store.gains.count { it.sourceId == src.id && it.type == old } else 0
            if (used == 0) {
                // An unused subtype is removed from the local list at once; a new source always
                // counts 0 uses.
                types = types.filter { it != old }
            } else {
                // With uses, nav.ask offers moving them to the first remaining subtype or dropping
                // only the option. The label falls back to the old name if no other subtype
                // remains.
                val rest = types.filter { it != old }
                nav.ask("删除子类型「$old」", "有 $used 笔记录用的是这个子类型。", listOf(
                    Action("改成「${rest.firstOrNull() ?: old}」", fn = SourceSheetRenameType(src, old, rest, typesState)),
                    Action("只删选项", fn = SourceSheetDropType(src, old, typesState))
                ))
            }
        },
        onDismiss = { dlg = "" })
}

/**
 * Each pair reads or replaces the value of the MutableState passed in; the dialog state has only a
 * setter.
 */
fun sourceSheetName(s: MutableState<String>) = s.value
fun setSourceSheetName(s: MutableState<String>, v: String) { s.value = v }
fun sourceSheetKind(s: MutableState<String>) = s.value
fun setSourceSheetKind(s: MutableState<String>, v: String) { s.value = v }
fun sourceSheetTypes(s: MutableState<List<String>>) = s.value
fun setSourceSheetTypes(s: MutableState<List<String>>, v: List<String>) { s.value = v }
fun sourceSheetTarget(s: MutableState<String>) = s.value
fun setSourceSheetTarget(s: MutableState<String>, v: String) { s.value = v }
fun setSourceSheetDlg(s: MutableState<String>, v: String) { s.value = v }
fun sourceSheetKindMgr(s: MutableState<Boolean>) = s.value
fun setSourceSheetKindMgr(s: MutableState<Boolean>, v: Boolean) { s.value = v }
fun inputDialogText(s: MutableState<String>) = s.value
fun setInputDialogText(s: MutableState<String>, v: String) { s.value = v }

// ═══ 浮层：日历 ═══

fun calendarDialogMonth(s: MutableState<Int>) = s.value
fun setCalendarDialogMonth(s: MutableState<Int>, v: Int) { s.value = v }
fun calendarDialogYear(s: MutableState<Int>) = s.value
fun setCalendarDialogYear(s: MutableState<Int>, v: Int) { s.value = v }

/**
 * Dialog with its own displayed year and zero-based month. Picking a day reports an ISO string and
 * leaves closing to the caller.
 */
@Composable
fun CalendarDialog(
    selected: String,  // ISO date string
    title: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Year and month come from selected once, with no key, so a later change of selected does not
    // move the view while the dialog is open.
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
                        // Going back from January (0) wraps to December (11) of the previous year.
                        if (cm == 0) { cm = 11; cy-- } else cm--
                    }.padding(horizontal = 10.dp))
                Text("›", fontSize = 18.sp, color = Ink.black55,
                    modifier = Modifier.clickable {
                        // Going forward from December (11) wraps to January (0) and increments the
                        // year.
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
            // Used as the number of blank cells before day 1, lining up with the Sunday-first
            // header.
            val firstDow = DateUtil.firstDayOfMonth(cy, cm) - 1
            val daysN = DateUtil.daysInMonth(cy, cm)
            // Row count, rounded up. A 31-day month with 6 leading blanks gives (6+31+6)/7 = 6
            // rows; a 28-day month with none gives (0+28+6)/7 = 4.
            val rows = (firstDow + daysN + 6) / 7
            for (r in 0 until rows) {
                Row(Modifier.fillMaxWidth()) {
                    for (c in 0..6) {
                        // Day number for cell (r, c). Values outside 1..daysN stay blank: with
                        // firstDow 3, row 0 column 0 gives -2.
                        val dn = r * 7 + c - firstDow + 1
                        Box(
                            Modifier.weight(1f).height(34.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (dn in 1..daysN) {
                                val iso = DateUtil.iso(cy, cm, dn)
                                // Selection compares strings, so it matches only when selected has
                                // the same text form that DateUtil.iso produces.
                                val isSel = iso == selected
                                // Today is shown bold. When today is also selected, the white
                                // selected colour wins.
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
            // The title appears as small grey text under the grid.
            Text(title, fontSize = 11.sp, color = Ink.black16)
        }
    }
}
