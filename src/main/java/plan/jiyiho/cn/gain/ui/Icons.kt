/*
 * Draws a small set of outline icons on a Compose Canvas, picked by a string key. GainIcon maps
 * 24-unit grid coordinates to the canvas and draws with local line and circle helpers or with
 * Paths from the private builders below. The builders take the same mapping functions as px and
 * py, so their shapes scale just like the direct strokes. Every shape uses one color, one stroke
 * width and round caps.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun GainIcon(
    name: String,
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp = 21.dp,
) {
    Canvas(modifier = modifier.size(size)) {
        // Inside the Canvas, a bare `size` is the `size` Dp parameter, not the DrawScope's pixel
        // size, so `this.size` is read: s and h are the measured drawing area.
        val s = this.size.width
        val h = this.size.height
        // The stroke is one sixteenth of the width, which is 1.5 grid units. For example, a 42 px
        // wide canvas gives 42 × 0.0625 = 2.625 px.
        val stroke = s * 0.0625f
        val style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)

        // Icon coordinates are given on a 24x24 grid and scaled to the canvas size.
        fun x(v: Float) = v / 24f * s
        fun y(v: Float) = v / 24f * h

        fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
            // drawLine takes the width and cap directly, so `style` is not used here. A single
            // segment has no joins to round.
            drawLine(color, Offset(x(x1), y(y1)), Offset(x(x2), y(y2)), stroke, cap = StrokeCap.Round)
        }

        fun circle(cx: Float, cy: Float, r: Float) {
            // The radius is scaled by x only, so circles follow the width if the width and height
            // ever differ.
            drawCircle(color, x(r), Offset(x(cx), y(cy)), style = style)
        }

        // A name with no branch here draws nothing and leaves the canvas blank at its given size.
        when (name) {
            "overview" -> {
                line(4f, 7f, 20f, 7f)
                line(4f, 12f, 14f, 12f)
                line(4f, 17f, 17f, 17f)
            }

            "stats" -> {
                line(5f, 19f, 5f, 9f)
                line(12f, 19f, 12f, 5f)
                line(19f, 19f, 19f, 12f)
            }

            "log" -> drawPath(bookmark(::x, ::y), color, style = style)
            "sources" -> {
                circle(12f, 12f, 7.5f)
                line(12f, 4.5f, 12f, 19.5f)
                line(4.5f, 12f, 19.5f, 12f)
            }

            "settings" -> {
                circle(12f, 12f, 6.4f)
                circle(12f, 12f, 2.4f)
                line(12f, 3.4f, 12f, 6.8f)
                line(12f, 17.2f, 12f, 20.6f)
                line(20.6f, 12f, 17.2f, 12f)
                line(6.8f, 12f, 3.4f, 12f)
            }

            "plus" -> {
                line(12f, 6f, 12f, 18f)
                line(6f, 12f, 18f, 12f)
            }

            "clock" -> {
                circle(12f, 12f, 8f)
                line(12f, 7.5f, 12f, 12f)
                line(12f, 12f, 15.5f, 14f)
            }

            "check" -> {
                line(5f, 12.5f, 10f, 17.5f)
                line(10f, 17.5f, 19f, 7f)
            }

            "close" -> {
                line(6f, 6f, 18f, 18f)
                line(18f, 6f, 6f, 18f)
            }

            "pen" -> {
                // The closed body outline is drawn first. The extra line then crosses it near the
                // upper end.
                drawPath(penBody(::x, ::y), color, style = style)
                line(14.5f, 5.5f, 18.5f, 9.5f)
            }

            "trash" -> {
                // The lid is a separate stroke because trashBody is left open at the top.
                line(4.5f, 7f, 19.5f, 7f)
                drawPath(trashBody(::x, ::y), color, style = style)
                line(10f, 3.5f, 14f, 3.5f)
                line(10f, 10.5f, 10f, 16.5f)
                line(14f, 10.5f, 14f, 16.5f)
            }

            "chevron" -> drawPath(chevron(::x, ::y), color, style = style)
        }
    }
}

/**
 * Closed outline: down the right side, a zigzag notch along the bottom between y 18 and 20, then
 * close() draws the left edge back up to (6, 4).
 */
private fun bookmark(
    px: (Float) -> Float,
    py: (Float) -> Float,
): Path =
    Path().apply {
        moveTo(px(6f), py(4f))
        lineTo(px(18f), py(4f))
        lineTo(px(18f), py(20f))
        lineTo(px(15f), py(18f))
        lineTo(px(12f), py(20f))
        lineTo(px(9f), py(18f))
        lineTo(px(6f), py(20f))
        close()
    }

/**
 * The path stays open, so the style's round join shapes the tip at (16, 12).
 */
private fun chevron(
    px: (Float) -> Float,
    py: (Float) -> Float,
): Path =
    Path().apply {
        moveTo(px(9f), py(5.5f))
        lineTo(px(16f), py(12f))
        lineTo(px(9f), py(18.5f))
    }

/**
 * The path is open and narrows from x 6.5–17.5 at y 7 to x 7.6–16.4 at y 20.
 */
private fun trashBody(
    px: (Float) -> Float,
    py: (Float) -> Float,
): Path =
    Path().apply {
        moveTo(px(6.5f), py(7f))
        lineTo(px(7.6f), py(20f))
        lineTo(px(16.4f), py(20f))
        lineTo(px(17.5f), py(7f))
    }

/**
 * Starts at the point (5, 19), runs up the slanted body, and close() joins the last corner back to
 * the point.
 */
private fun penBody(
    px: (Float) -> Float,
    py: (Float) -> Float,
): Path =
    Path().apply {
        moveTo(px(5f), py(19f))
        lineTo(px(6.4f), py(14.6f))
        lineTo(px(15.4f), py(5.6f))
        lineTo(px(18.4f), py(8.6f))
        lineTo(px(9.4f), py(17.6f))
        close()
    }
