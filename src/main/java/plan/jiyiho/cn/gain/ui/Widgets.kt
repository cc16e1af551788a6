package plan.jiyiho.cn.gain.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.math.RoundingMode
import plan.jiyiho.cn.gain.ui.theme.Canvas
import plan.jiyiho.cn.gain.ui.theme.Ease
import plan.jiyiho.cn.gain.ui.theme.Ink
import plan.jiyiho.cn.gain.ui.theme.Motion
import plan.jiyiho.cn.gain.ui.theme.Shape
import plan.jiyiho.cn.gain.ui.theme.Space
import plan.jiyiho.cn.gain.ui.theme.Type

/** 按下时缩小到 scale。 */
fun Modifier.pressable(onClick: () -> Unit, scale: Float = 0.97f): Modifier = composed {
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val s by animateFloatAsState(if (pressed) scale else 1f, tween(Motion.press, easing = Ease.out), label = "press")
    graphicsLayer { scaleX = s; scaleY = s }.clickable(src, null, onClick = onClick)
}

/** 按下时铺一层浅墨。 */
fun Modifier.pressTint(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    background(if (pressed) Ink.black06 else Color.Transparent).clickable(src, null, enabled, onClick = onClick)
}

/** 系统关了动画（动画时长缩放为 0）时为 true。 */
@Composable
fun rememberReducedMotion(): Boolean {
    val ctx = LocalContext.current
    return remember {
        android.provider.Settings.Global.getFloat(ctx.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    }
}

/** 底部面板：遮罩（点按关闭）+ 标题行与关闭钮 + 内容，自下滑入滑出。 */
@Composable
fun Sheet(visible: Boolean, title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        AnimatedVisibility(visible, enter = fadeIn(tween(Motion.standard)), exit = fadeOut(tween(Motion.exit))) {
            Box(Modifier.fillMaxSize().background(Ink.black38).clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss))
        }
        AnimatedVisibility(
            visible,
            enter = slideInVertically(tween(Motion.sheet, easing = Ease.drawer), SheetSlideIn),
            exit = slideOutVertically(tween(Motion.exit, easing = Ease.exit), SheetSlideOut)
        ) {
            Column(
                Modifier.fillMaxWidth().fillMaxHeight(0.9f)
                    .background(Canvas.paper, RoundedCornerShape(topStart = Shape.sheetTop, topEnd = Shape.sheetTop))
                    // Taps on the sheet stop here and never reach the scrim below.
                    .pointerInput(Unit) {}
                    .padding(horizontal = 24.dp)
            ) {
                Row(Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = Ink.black92)
                    Spacer(Modifier.weight(1f))
                    Box(
                        Modifier.size(28.dp).background(Ink.black06, CircleShape).pressable(onDismiss)
                            .semantics { contentDescription = "关闭" },
                        contentAlignment = Alignment.Center
                    ) { GainIcon("close", Ink.black55, size = 14.dp) }
                }
                content()
            }
        }
    }
}

/** 确认弹窗：标题、说明，每个 Action 一个按钮（先关窗再执行）。 */
@Composable
fun FrostedModal(open: Boolean, typeName: String, title: String, lines: List<Action>, onDismiss: () -> Unit) {
    AnimatedVisibility(open, enter = fadeIn(tween(Motion.micro, easing = Ease.out)), exit = fadeOut(tween(Motion.press, easing = Ease.out))) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Box(Modifier.fillMaxSize().background(Ink.black16).clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss))
            Column(
                Modifier.width(300.dp)
                    .background(Color(0xF5FFFFFF), RoundedCornerShape(16.dp))
                    .border(1.dp, Canvas.rule, RoundedCornerShape(16.dp))
                    .pointerInput(Unit) {}
                    .padding(18.dp)
            ) {
                Text(typeName, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Ink.black92)
                Spacer(Modifier.height(8.dp))
                Text(title, fontSize = 13.sp, lineHeight = 20.sp, color = Ink.black55)
                Spacer(Modifier.height(10.dp))
                lines.forEach { a ->
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp)) { FilledDark(a.label, a.danger, FrostedModalAction(onDismiss, a), a.accent) }
                }
            }
        }
    }
}

/** 行气泡：锚点下方（靠下时在上方）一排操作，点空白处关闭。 */
@Composable
fun RowBubble(anchor: Rect, actions: List<Action>, accent: Color, onDismiss: () -> Unit) {
    val sz = remember { mutableStateOf(IntSize.Zero) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize().clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss))
        val w = sz.value.width.toFloat(); val h = sz.value.height.toFloat()
        val x = (anchor.right - w).coerceAtMost(constraints.maxWidth - w).coerceAtLeast(0f)
        val y = if (anchor.top < 900f) anchor.bottom else (anchor.top - h).coerceAtLeast(0f)
        Row(
            Modifier.offset(RowBubbleOffset(x, y)).onGloballyPositioned(RowBubbleSize(sz)).graphicsLayer(RowBubbleAlpha(sz))
                .sheetSurface(RoundedCornerShape(Shape.bubble))
        ) {
            actions.forEach { a ->
                Text(
                    a.label, fontSize = 14.sp,
                    color = if (a.danger) Canvas.danger else if (a.accent) accent else Ink.black92,
                    modifier = Modifier.pressTint(onClick = RowBubbleAction(onDismiss, a)).padding(horizontal = 16.dp, vertical = 12.dp)
                )
            }
        }
    }
}

/** 锚点下方的单选列表（年份选择）。 */
@Composable
fun Popover(
    anchor: Rect, accessibilityUnit: String, accessibilityValueLabel: String,
    options: List<String>, selected: String, onSelect: (String) -> Unit, onDismiss: () -> Unit,
) {
    val sz = remember { mutableStateOf(IntSize.Zero) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize().clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss))
        val x = anchor.left.coerceAtMost(constraints.maxWidth - sz.value.width.toFloat()).coerceAtLeast(0f)
        Column(
            Modifier.offset(PopoverOffset(x, anchor.bottom)).onGloballyPositioned(PopoverSize(sz)).graphicsLayer(PopoverAlpha(sz))
                .width(160.dp).sheetSurface(RoundedCornerShape(Shape.popover))
                .semantics { contentDescription = "$accessibilityUnit，$accessibilityValueLabel" }
        ) {
            options.forEach { c ->
                Row(Modifier.fillMaxWidth().pressTint(onClick = PopoverPick(onDismiss, onSelect, c)).padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text(c, fontSize = 15.sp, color = if (c == selected) Ink.black92 else Ink.black55,
                        fontWeight = if (c == selected) FontWeight.Medium else FontWeight.Normal)
                    Spacer(Modifier.weight(1f))
                    if (c == selected) GainIcon("check", Ink.black92, size = 16.dp)
                }
            }
        }
    }
}

/** 底部提示条；给了 undo 时带「撤销」，点了执行并收起。 */
@Composable
fun ToastBar(text: String, undo: (() -> Unit)?, visible: Boolean) {
    // nav.toast stays set until its timer; a toast that was undone hides itself here.
    var undone by remember(text, undo) { mutableStateOf(false) }
    AnimatedVisibility(
        visible && !undone,
        enter = fadeIn(tween(Motion.micro, easing = Ease.out)) + slideInVertically(tween(Motion.standard, easing = Ease.out), ToastSlideIn),
        exit = fadeOut(tween(Motion.exit, easing = Ease.exit)) + slideOutVertically(tween(Motion.exit, easing = Ease.exit), ToastSlideOut)
    ) {
        Row(
            Modifier.padding(start = 20.dp, end = 20.dp, bottom = 84.dp)
                .background(Ink.black86, RoundedCornerShape(Shape.button))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text, color = Color.White, fontSize = 13.sp)
            if (undo != null) {
                Spacer(Modifier.width(16.dp))
                Text("撤销", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                    modifier = Modifier.pressable({ undone = true; undo() }))
            }
        }
    }
}

/** 胶囊选项网格；dashed 给出时末尾加一个虚线胶囊。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChipGrid(items: List<String>, selected: String?, dashed: String? = null, onSelect: (String) -> Unit, onDashed: (() -> Unit)? = null) {
    FlowRow(Modifier.fillMaxWidth(), Arrangement.spacedBy(Space.chipGap), Arrangement.spacedBy(Space.chipGap)) {
        items.forEach { Chip(it, it == selected, ChipGridPick(onSelect, it)) }
        if (dashed != null) {
            Box(
                Modifier.pressable({ onDashed?.invoke() }).height(38.dp).drawBehind(ChipDashedBorder).padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center
            ) { Text(dashed, color = Ink.black55, fontSize = Type.control) }
        }
    }
}

@Composable
fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(Shape.chip)
    Box(
        Modifier.pressable(onClick).height(38.dp)
            .background(if (selected) Ink.black92 else Canvas.paper, shape)
            .border(1.dp, if (selected) Ink.black92 else Canvas.rule, shape)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center
    ) { Text(label, color = if (selected) Color.White else Ink.black75, fontSize = 14.sp) }
}

/** 分段选择：选中块滑到所选一格。 */
@Composable
fun Segmented(items: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    var w by remember { mutableStateOf(0) }
    val seg = if (items.isEmpty()) 0 else w / items.size
    val shift by animateIntAsState(seg * selectedIndex, tween(Motion.standard, easing = Ease.out), label = "seg")
    Box(
        Modifier.fillMaxWidth().height(38.dp).background(Canvas.base, RoundedCornerShape(12.dp)).padding(3.dp)
            .onSizeChanged { w = it.width }
    ) {
        Box(
            Modifier.offset(SegmentedOffset(shift)).width(with(LocalDensity.current) { seg.toDp() }).fillMaxHeight()
                .background(Canvas.paper, RoundedCornerShape(10.dp))
        )
        Row(Modifier.fillMaxSize()) {
            items.forEachIndexed { i, s ->
                Box(Modifier.weight(1f).fillMaxHeight().clickable(onClick = SegmentedPick(onSelect, i)), contentAlignment = Alignment.Center) {
                    Text(s, color = if (i == selectedIndex) Ink.black92 else Ink.black55, fontSize = 13.sp,
                        fontWeight = if (i == selectedIndex) FontWeight.Medium else FontWeight.Normal)
                }
            }
        }
    }
}

/** 分组小标题。 */
@Composable
fun SectionTitle(text: String) {
    Text(text, color = Ink.black38, fontSize = 12.sp, letterSpacing = 0.4.sp,
        modifier = Modifier.pressTint(false, SectionTitleNoop).padding(bottom = 4.dp))
}

/** 1dp 分隔线。 */
@Composable
fun Rule() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(Canvas.rule))
}

/** 页面大标题。 */
@Composable
fun Screen(title: String) {
    Text(title, color = Ink.black92, fontSize = Type.year, fontWeight = Type.heroWeight)
}

/** 空状态：强调色短线、标题、说明。 */
@Composable
fun Empty(nav: Nav, title: String, body: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 48.dp)) {
        Box(Modifier.width(24.dp).height(2.dp).background(accentColor(nav)))
        Spacer(Modifier.height(14.dp))
        Text(title, color = Ink.black75, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(6.dp))
        Text(body, color = Ink.black38, fontSize = 13.sp, lineHeight = 20.sp)
    }
}

/** 金额：千分位，至多两位小数，整数不带 ".0"，如 1234.5 -> "1,234.5"，1200.0 -> "1,200"。 */
fun fmt(v: Double): String =
    groupThousands(BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString())

fun accentColor(nav: Nav): Color = Color(nav.accent.argb)
