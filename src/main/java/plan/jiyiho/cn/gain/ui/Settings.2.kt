package plan.jiyiho.cn.gain.ui

import android.content.Context
import android.net.Uri
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.gain.data.Store
import plan.jiyiho.cn.gain.ui.theme.Ink

private val AppVersion =
    BuildConfig.VERSION_NAME

@Composable
private fun Header() {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 34.dp, bottom = 6.dp),
        verticalAlignment =
            Alignment.Bottom
    ) { Screen("设置") }
}

@Composable
private fun InfoRow(k: String, v: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 15.dp),
        verticalAlignment =
            Alignment.CenterVertically
    ) {
        Text(k, fontSize = 15.sp)
        Spacer(Modifier.weight(1f))
        Text(
            v,
            fontSize = 13.sp,
            color = Ink.black38
        )
    }
    Rule()
}

@Composable
private fun CloudSwitch(
    on: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // The knob box is 26dp wide (20 + 3 padding each side), so 18dp moves it to the right edge of
    // the 44dp track.
    val offset by animateFloatAsState(
        if (on) 18f else 0f,
        tween(260)
    )
    // A 13dp corner is half the 26dp height, which gives a pill shape.
    Box(
        Modifier
            .width(44.dp)
            .height(26.dp)
            .background(
                if (on) Ink.black92
                else Ink.black16,
                RoundedCornerShape(13.dp)
            )
            .pressable(onClick, 0.96f)
    ) {
        Box(
            Modifier
                .offset(x = offset.dp)
                .padding(3.dp)
                .size(20.dp)
                .background(
                    if (on || enabled)
                        Color.White
                    else Color(0xFFF2F2F3),
                    RoundedCornerShape(10.dp)
                )
        )
    }
}

private suspend fun writeThrough(
    ctx: Context,
    uri: Uri,
    bytes: ByteArray
) = withContext(Dispatchers.IO) {
    val stream =
        ctx.contentResolver
            .openOutputStream(uri, "wt")
            ?: error("打不开目标文件")
    // use closes the stream even when write throws.
    stream.use { it.write(bytes) }
}

private fun csvText():
        String = buildString {
    append(
        "\uFEFF日期,来源,子类型,实得,应发,状态,预计到账,备注\r\n"
    )
    for (r in Store.gains.sortedBy {
        it.date
    }) {
        // A note a"b,c is written as "a""b,c" so its quote and comma stay inside one cell.
        append(
            listOf(
                r.date, Store.name(
                    r.sourceId
                ), r.type,
                r.amount.toString(),
                r.gross.toString(),
                if (r.pending) "待到账"
                else "已到账",
                r.expectedDate, r.note
            ).joinToString(
                ",",
                transform = { cell ->
                    // Quote cells that would otherwise break the row
                    if (cell.any { it == ',' || it == '"' || it == '\r' || it == '\n' })
                        "\"" + cell.replace("\"", "\"\"") + "\""
                    else cell
                }
            )
        )
        append("\r\n")
    }
}
