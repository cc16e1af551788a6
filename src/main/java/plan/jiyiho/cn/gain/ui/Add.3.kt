package plan.jiyiho.cn.gain.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.gain.ui.theme.Ink

@Composable
internal fun AddSheetBody(
    draft: MutableState<Draft>,
    editingId: MutableState<String?>,
    onClose: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 14.dp)) {
        // head
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // A null editingId means a new record; any id means an existing one is being edited.
            Text(
                if (editingId.value == null) "新建记录" else "编辑记录",
                fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = Ink.black,
            )
            Row(
                modifier = Modifier
                    .size(28.dp).clip(CircleShape).background(Ink.black06)
                    .pressable(onClose),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                Canvas(Modifier.size(14.dp)) {
                    val sw = 1.6.dp.toPx()
                    // A 4dp inset on the 14dp canvas leaves a 6dp cross drawn corner to corner.
                    val pad = 4.dp.toPx()
                    drawLine(Ink.black55, Offset(pad, pad), Offset(size.width - pad, size.height - pad), sw, StrokeCap.Round)
                    drawLine(Ink.black55, Offset(size.width - pad, pad), Offset(pad, size.height - pad), sw, StrokeCap.Round)
                }
            }
        }

        // scope
        FieldLabel("范围", "")
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The chip index is what gets stored in scope, so this order fixes the meaning: 0 is
            // today, 1 is the whole history, and the hint below branches on 0.
            val items = listOf("今天", "整体")
            items.forEachIndexed { i, l ->
                FilterChip(
                    label = l,
                    active = (draft.value.scope == i),
                    onClick = { draft.value = draft.value.copy(scope = i) },
                )
            }
        }
        // The whole-history hint counts RECORDS.size as the number of days that would change.
        Text(
            if (draft.value.scope == 0) "只作用于今天 ${DayUtil.formatYmd(clock.get().nowMs())}"
            else "一次性修改全部历史 ${RECORDS.size} 天，时间线同步更新",
            fontSize = 11.5.sp, color = Ink.black38, modifier = Modifier.padding(bottom = 18.dp),
        )

        // type
        FieldLabel("类型", "")
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The index is stored as the record type, so reordering these labels changes what
            // existing type values mean.
            val items = listOf("决策", "学习", "复盘")
            items.forEachIndexed { i, l ->
                FilterChip(
                    label = l,
                    active = (draft.value.type == i),
                    onClick = { draft.value = draft.value.copy(type = i) },
                )
            }
        }
        Spacer(Modifier.height(18.dp))

        // time + mode
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                FieldLabel("时间", "")
                // The time is only shown, formatted as zero-padded hours and minutes from
                // draft.value.time; nothing here changes it.
                val dt = clock.get().dateTimeOf(draft.value.time)
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Ink.black04)
                        .border(0.5.dp, Ink.black10, RoundedCornerShape(12.dp))
                        .padding(vertical = 12.dp, horizontal = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("${twoDigits(dt.hour)}:${twoDigits(dt.minute)}", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Ink.black)
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                FieldLabel("记录方式", "")
                Column {
                    com.darkproject.gain.ui.components.Segmented(
                        listOf("手动", "导入"), 0, {}, modifier = Modifier.fillMaxWidth(),
                    )
                    Text("导入将在后续版本提供", fontSize = 10.5.sp, color = Ink.black38, modifier = Modifier.padding(top = 5.dp))
                }
            }
        }

        Field(
            label = "事件", hint = "必填",
            value = draft.value.summary, placeholder = "打火锅",
            onChange = { draft.value = draft.value.copy(summary = it) },
            counter = "${draft.value.summary.length}/50",
        )
        Field(
            label = "背景", hint = null,
            value = draft.value.context, placeholder = "..",
            onChange = { draft.value = draft.value.copy(context = it) },
            multiline = true, rows = 2, counter = "${draft.value.context.length}/240",
            onTemplate = {
                val tpls = listOf("下午打羽毛球 60min", "拉伸15min+冥想10min", "恢复日 夜店1h")
                draft.value = draft.value.copy(context = tpls[gainRng().toInt(tpls.size)])
            },
        )
        Field(
            label = "决策", hint = "若有摘要则不超过80字符",
            value = draft.value.judgment, placeholder = "是否晚餐吃火锅",
            onChange = { draft.value = draft.value.copy(judgment = it) },
            multiline = true, rows = 3, counter = "${draft.value.judgment.length}/240",
            onTemplate = {
                val tpls = listOf("该时间点是否去打羽毛球，且时间为几点", "该时间点是否和朋友打德州扑克", "该时间点是否去见朋友")
                draft.value = draft.value.copy(judgment = tpls[gainRng().toInt(tpls.size)])
            },
        )
        Field(
            label = "情绪", hint = null,
            value = draft.value.emotion, placeholder = "煎熬、斗争、斗争结束、旁观、缠斗、烦躁",
            onChange = { draft.value = draft.value.copy(emotion = it) },
        )
        Field(
            label = "得失", hint = null,
            value = draft.value.gain, placeholder = "时间、精力、金钱、人情",
            onChange = { draft.value = draft.value.copy(gain = it) },
        )

        // tools
        FieldLabel("工具", "可多选")
        Row(
            modifier = Modifier.padding(bottom = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Tools are saved by their position in TOOLS, not by name, so TOOLS must keep its
            // order for saved selections to stay correct.
            TOOLS.forEachIndexed { i, t ->
                FilterChip(
                    label = t,
                    active = draft.value.tools.contains(i),
                    onClick = { draft.value = draft.value.copy(tools = draft.value.tools.toggle(i)) },
                )
            }
        }

        // flags
        FlagRow("开心 微风带来的微小的开心", draft.value.happy) { draft.value = draft.value.copy(happy = it) }
        Spacer(Modifier.height(10.dp))
        FlagRow("决策已完成", draft.value.done) { draft.value = draft.value.copy(done = it) }
    }
}

@Composable
private fun Field(
    label: String,
    hint: String?,
    value: String,
    placeholder: String,
    onChange: (String) -> Unit,
    multiline: Boolean = false,
    rows: Int = 1,
    counter: String? = null,
    onTemplate: (() -> Unit)? = null,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 18.dp)) {
        // A null hint becomes the empty string, which FieldLabel treats as no hint.
        FieldLabel(label, hint ?: "")
        Column(Modifier.fillMaxWidth()) {
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(if (multiline) 12.dp else 12.dp))
                    .background(Ink.black03)
                    .border(0.5.dp, Ink.black08, RoundedCornerShape(12.dp))
                    .padding(vertical = 12.dp, horizontal = 13.dp),
                textStyle = TextStyle(fontSize = 14.sp, color = Ink.black, lineHeight = (14 * 1.5).sp),
                cursorBrush = SolidColor(Ink.black),
                singleLine = !multiline,
                decorationBox = { inner ->
                    Box {
                        // The placeholder is drawn first and inner() after it, so the cursor and
                        // text sit on top; inner() must be called for the field to show at all.
                        if (value.isEmpty()) {
                            Text(placeholder, fontSize = 14.sp, color = Ink.black38, lineHeight = (14 * 1.5).sp)
                        }
                        inner()
                    }
                },
            )
            // The footer row is left out entirely when there is neither a counter nor a template
            // action, so plain fields keep no extra gap.
            if (counter != null || onTemplate != null) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = if (onTemplate != null) Arrangement.SpaceBetween else Arrangement.Start,
                ) {
                    if (onTemplate != null) {
                        Row(
                            modifier = Modifier
                                .clip(CircleShape).background(Ink.black04).border(0.5.dp, Ink.black08, CircleShape)
                                .padding(horizontal = 9.dp, vertical = 3.dp)
                                .pressable(onTemplate),
                        ) {
                            Icon(
                                imageVector = Icons.Default.AutoFixHigh,
                                contentDescription = null,
                                modifier = Modifier.size(11.dp).padding(top = 1.dp),
                                tint = Ink.black55,
                            )
                            Spacer(Modifier.width(4.dp))
                            Text("生成模板", fontSize = 10.sp, color = Ink.black55, modifier = Modifier.padding(top = 1.dp))
                        }
                    }
                    if (counter != null) {
                        Text(counter, fontSize = 10.5.sp, color = Ink.black32)
                    }
                }
            }
        }
    }
}

@Composable
fun SheetFoot(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            // hairline along the top edge
            .drawBehind {
                // Drawn after the white background so the line shows on top, and before the
                // padding so it spans the full width at y = 0.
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

@Composable
fun FieldLabel(k: String, x: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(k, fontSize = 13.sp, color = Ink.black55)
        Spacer(Modifier.weight(1f))
        // An empty hint draws nothing; the spacer before it pushes any hint to the right edge.
        if (x.isNotEmpty()) Text(x, fontSize = 12.sp, color = Ink.black38)
    }
}

@Composable
private fun FlagRow(label: String, value: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, fontSize = 13.5.sp, color = Ink.black, fontWeight = FontWeight.Medium)
        SwitchnDo(value, onChange)
    }
}

@Composable
private fun SwitchnDo(value: Boolean, onChange: (Boolean) -> Unit) {
    val targetBg = if (value) Ink.black else Ink.black12
    val bg by animateColorAsState(targetBg, label = "switchBg")
    val knobX by androidx.compose.animation.core.animateDpAsState(
        if (value) 20.dp else 2.dp,
        label = "switchKnob",
    )
    // The track is 40 by 22 and the knob 18, so a 2dp offset leaves an even 2dp margin on each
    // side: off sits at x = 2, on at x = 20 (20 + 18 + 2 = 40), and y = 2 centres it (2 + 18 + 2 =
    // 22).
    Box(
        modifier = Modifier
            .width(40.dp).height(22.dp)
            .clip(CircleShape)
            .background(bg)
            .pressable({ onChange(!value) }),
    ) {
        Box(
            modifier = Modifier
                .size(18.dp, 18.dp)
                .offset(x = knobX, y = 2.dp)
                .clip(CircleShape)
                .background(Color.White)
                .shadow(
                    1.dp, CircleShape,
                    ambientColor = Color.Black.copy(alpha = 0.18f),
                    spotColor = Color.Black.copy(alpha = 0.18f),
                ),
        )
    }
}

@Composable
private fun RowScope.FilledDark(label: String, danger: Boolean, onClick: () -> Unit, isPrimary: Boolean) {
    // The danger look only applies to a non-primary button; a primary button keeps the dark fill
    // and check mark even when danger is set.
    val isDanger = danger && !isPrimary
    val bg = if (isDanger) Palette.bad else Ink.black86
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
                // A 4.5dp inset on a 14dp box leaves a 5dp cross.
                val pad = 4.5.dp.toPx()
                drawLine(Color.White, Offset(pad, pad), Offset(size.width - pad, size.height - pad), sw, StrokeCap.Round)
                drawLine(Color.White, Offset(size.width - pad, pad), Offset(pad, size.height - pad), sw, StrokeCap.Round)
            } else {
                val sw = 2.2.dp.toPx()
                // Check mark as fractions of the 14dp box: down from (0.20, 0.52) to (0.42, 0.74),
                // then up to (0.80, 0.30).
                drawLine(Color.White, Offset(size.width * 0.20f, size.height * 0.52f), Offset(size.width * 0.42f, size.height * 0.74f), sw, StrokeCap.Round)
                drawLine(Color.White, Offset(size.width * 0.42f, size.height * 0.74f), Offset(size.width * 0.80f, size.height * 0.30f), sw, StrokeCap.Round)
            }
        }
        Spacer(modifier = Modifier.width(6.dp))
        Text(label, fontSize = 14.5.sp, color = Color.White, fontWeight = FontWeight.Medium)
    }
}

/**
 * Returns a new set and leaves the receiver untouched, so the draft copy always gets a fresh
 * value; a missing index is added (an empty set gives a one-element set) and a present one is
 * removed.
 */
private fun Set<Int>.toggle(i: Int): Set<Int> {
    val copy = toMutableSet()
    if (copy.contains(i)) copy.remove(i) else copy.add(i)
    return copy
}
