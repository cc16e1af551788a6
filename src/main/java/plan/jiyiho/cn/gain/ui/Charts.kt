/*
 * Draws two Compose charts over a shared ink palette: monthly bars and a cumulative line chart.
 * Bars stacks each month's core amount as a solid block under a dashed outline for its floating
 * amount. Over the canvas it lays an equal-width tap overlay that reports the month index through
 * onPick. AreaChart plots a filled solid cum line and a dashed pcum line on one y scale, and
 * enlarges one dot.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.gain.ui.theme.AccentTheme
import plan.jiyiho.cn.gain.ui.theme.Canvas
import plan.jiyiho.cn.gain.ui.theme.Ink

/**
 * 等宽月度柱：核心金额为实心柱，浮动金额为虚线描边柱叠在其上。
 * 高度为 0 的部分不画柱；[onPick] 仅在（核心+浮动）非零的月份可点按。
 */
@Composable
fun Bars(
    data: List<Triple<Int, Double, Double>>,
    modifier: Modifier = Modifier,
    labels: List<String> = data.map { "${it.first + 1}月" },
    highlight: Int = -1,
    accent: Color = Color(AccentTheme.RED.argb),
    onPick: (Int) -> Unit = {},
) {
    // The scale comes from each month's stacked total, floored at 1.0 so empty or all-zero data
    // never divides by zero. With totals of 200 and 500, max is 500 and the 500 bar reaches 82% of
    // the height.
    val max = (data.maxOfOrNull { it.second + it.third } ?: 0.0).coerceAtLeast(1.0)
    Column(modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth().height(150.dp)) {
            Canvas(Modifier.fillMaxSize()) {
                // Flooring at 1 keeps slot finite when data is empty; the loop then draws nothing.
                val n = data.size.coerceAtLeast(1)
                val slot = size.width / n
                // Each bar takes 55% of its slot but never exceeds 38dp.
                val w = minOf(slot * 0.55f, 38.dp.toPx())
                val h = size.height
                data.forEachIndexed { i, (_, nec, flex) ->
                    val hN = (nec / max * (0.82f * h)).toFloat()
                    val hF = (flex / max * (0.82f * h)).toFloat()
                    // This centres the bar in its slot. With slot 40 and w 22, bar i starts at
                    // i·40 + 9.
                    val x = i * slot + (slot - w) / 2f
                    if (hN > 0f) drawRect(
                        color = if (i == highlight) accent else Ink.black16,
                        topLeft = Offset(x, h - hN), size = Size(w, hN),
                    )
                    // The floating part starts at the top of the core part, so the two read as one
                    // stacked column.
                    if (hF > 0f) drawRect(
                        color = if (i == highlight) accent else Ink.black38, // 虚线描边，与本月实心柱同色系
                        topLeft = Offset(x, h - hN - hF), size = Size(w, hF),
                        style = Stroke(
                            width = 1.5.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)),
                        ),
                    )
                }
                // The baseline is drawn last, so it lies over the bar bottoms.
                drawLine(
                    Canvas.rule, start = Offset(0f, h), end = Offset(size.width, h),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            // 点按覆盖层：每列一热区（无金额的月不可点）
            Row(Modifier.fillMaxSize()) {
                // Weight 1 per month splits the width into the same n slots the canvas uses, so
                // tap i lands on bar i.
                data.forEachIndexed { i, (_, nec, flex) ->
                    val hasData = nec + flex > 0.0
                    Box(
                        Modifier.weight(1f).fillMaxSize().then(
                            if (hasData) Modifier.clickable { onPick(i) } else Modifier,
                        ),
                    )
                }
            }
        }
        // Each label gets an equal share, and label i is emphasised when i matches highlight.
        Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
            labels.forEachIndexed { i, s ->
                Text(
                    s, Modifier.weight(1f),
                    color = if (i == highlight) Ink.black92 else Ink.black38,
                    fontSize = 10.5.sp,
                    fontWeight = if (i == highlight) FontWeight.Medium else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * 累计双序列图：cum 为实线加浅色填充，pcum 为虚线参考线。
 * highlight 命中的点放大；highlight < 0 时放大最后一点。
 */
@Composable
fun AreaChart(
    cum: List<Double>,
    pcum: List<Double>,
    modifier: Modifier = Modifier,
    highlight: Int = -1,
    accent: Color = Color(AccentTheme.RED.argb),
) {
    // An empty cum series renders nothing, not even the reserved height.
    if (cum.isEmpty()) return
    // The y scale comes from both series and is shared by them, so neither runs off the top.
    val max = ((cum + pcum).maxOrNull() ?: 1.0).coerceAtLeast(1.0)
    Box(modifier.fillMaxWidth().height(170.dp)) {
        Canvas(Modifier.fillMaxWidth().height(150.dp)) {
            val n = cum.size
            // With n = 5 and a width of 400, stepX is 100 and the points sit at x = 0, 100, …,
            // 400.
            val stepX = if (n > 1) size.width / (n - 1) else size.width
            // A single point is centred horizontally rather than placed at x = 0.
            fun pt(i: Int, v: Double): Offset = Offset(
                if (n > 1) i * stepX else size.width / 2f,
                (size.height - (v / max * size.height * 0.82f).toFloat()),
            )
            val a = Path(); cum.forEachIndexed { i, v -> pt(i, v).let { p -> if (i == 0) a.moveTo(p.x, p.y) else a.lineTo(p.x, p.y) } }
            // The fill copies the line, drops to the bottom at the last x, returns along the
            // bottom to the first x, then closes.
            val ar = Path(); ar.addPath(a); ar.lineTo(pt(n - 1, cum.last()).x, size.height); ar.lineTo(pt(0, cum.first()).x, size.height); ar.close()
            drawPath(ar, accent.copy(alpha = 0.10f))
            // pcum uses the same x grid by index and the same y scale as cum.
            val b = Path(); pcum.forEachIndexed { i, v -> pt(i, v).let { p -> if (i == 0) b.moveTo(p.x, p.y) else b.lineTo(p.x, p.y) } }
            drawPath(b, Ink.black38, style = Stroke(width = 1.4.dp.toPx(), cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f))))
            drawPath(a, accent, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
            cum.forEachIndexed { i, v ->
                val dot = pt(i, v)
                // Without a highlight index, the latest point is emphasised.
                val isHi = i == highlight || (highlight < 0 && i == cum.size - 1)
                // Other dots are filled with paper and then ringed in accent, so they read as
                // hollow.
                drawCircle(if (isHi) accent else Canvas.paper, radius = (if (isHi) 5.dp else 3.2.dp).toPx(), center = dot)
                drawCircle(accent, radius = (if (isHi) 5.dp else 3.2.dp).toPx(), center = dot, style = Stroke(width = 1.4.dp.toPx()))
            }
        }
    }
}
