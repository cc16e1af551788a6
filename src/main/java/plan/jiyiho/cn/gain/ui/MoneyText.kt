/*
 * Draws a money string onto a Compose Canvas that is sized to the text's measured width and
 * font-metric height. It uses an Android Paint that is rebuilt only when pixel size, weight or
 * tracking change. The part past the fill fraction shows as an outline in hollowColor. The solid
 * part is clipped from the left edge to that fraction.
 */
package plan.jiyiho.cn.gain.ui

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.gain.ui.theme.Ink

// API 26 以下无法指定字重，>= 600 时退回粗体
private fun typefaceFor(weight: Int): Typeface =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Typeface.create(Typeface.DEFAULT, weight, false)
    else if (weight >= 600) Typeface.create(Typeface.DEFAULT, Typeface.BOLD) else Typeface.DEFAULT

// 金额文字：未填充部分描边（宽为字号的 4.5%），填充按比例从左到右
@Composable
fun MoneyText(
    text: String, hollow: Boolean, modifier: Modifier = Modifier,
    fontSize: TextUnit = 17.sp, weight: Int = 600, tracking: Float = -0.015f,
    solidColor: Color = Ink.black92, hollowColor: Color = Ink.black38,
    fill: Float = if (hollow) 0f else 1f
) {
    val dens = LocalDensity.current
    // Sp sizes also scale by the user's fontScale, so 17.sp at density 2 and fontScale 1.1 gives
    // 37.4 px, while other units scale by density alone.
    val px = with(dens) { if (fontSize.type == TextUnitType.Sp)
        fontSize.value * density * fontScale else fontSize.value * density }
    val paint = remember(px, weight, tracking) {
        Paint().apply {
            isAntiAlias = true; textSize = px; letterSpacing = tracking
            typeface = typefaceFor(weight)
        }
    }
    val w = paint.measureText(text); val fm = paint.fontMetrics
    // The box spans font bottom to top, and the baseline sits at -ascent so glyphs begin at the
    // top edge.
    val h = fm.bottom - fm.top; val base = -fm.ascent
    Canvas(modifier.semantics { contentDescription = text }.size(with(dens) { w.toDp() }, with(dens) { h.toDp() })) {
        val c = drawContext.canvas.nativeCanvas
        // The outline covers the whole string whenever fill is below 1, and the solid pass drawn
        // next paints over its left part.
        if (fill < 1f) { // 描边（非填充部分）
            val p = Paint(paint); p.style = Paint.Style.STROKE; p.strokeWidth = px * 0.045f
            p.color = hollowColor.toArgb(); c.drawText(text, 0f, base, p)
        }
        if (fill > 0f) { // 实体按比例从左填充
            // With fill 0.5 and w 100 px, only the left 50 px gets solid glyphs, and save/restore
            // keeps this clip away from later drawing.
            c.save(); c.clipRect(0f, 0f, w * fill, h)
            val p = Paint(paint); p.style = Paint.Style.FILL; p.color = solidColor.toArgb()
            c.drawText(text, 0f, base, p); c.restore()
        }
    }
}
