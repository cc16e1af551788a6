package plan.jiyiho.cn.gain.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch
import plan.jiyiho.cn.gain.ui.theme.Canvas
import plan.jiyiho.cn.gain.ui.theme.Ink

/**
 * Password dialog. onSubmit returns an error message, and an empty string means success, which
 * closes the dialog. With twice set, a second field must match before onSubmit runs.
 */
@Composable
private fun PwDialog(
    title: String,
    sub: String,
    hint: String,
    twice: Boolean,
    onDismiss: () -> Unit,
    onSubmit: suspend (String) -> String,
) {
    var p1 by remember { mutableStateOf("") }
    var p2 by remember { mutableStateOf("") }
    var err by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Tied to this dialog's composition, so a pending onSubmit is cancelled if the dialog leaves
    // the screen.
    val scope = rememberCoroutineScope()
    // Back or outside taps are ignored while a submit is running, so it can't be abandoned
    // halfway.
    Dialog(onDismissRequest = { if (!busy) onDismiss() }) {
        Column(
            Modifier
                .width(320.dp)
                .background(Color(0xF5FFFFFF), RoundedCornerShape(16.dp))
                .border(1.dp, Canvas.rule, RoundedCornerShape(16.dp))
                .padding(18.dp)
        ) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(6.dp))
            Text(sub, fontSize = 11.sp, color = Ink.black38, lineHeight = 18.sp)
            Spacer(Modifier.height(14.dp))
            // Any edit clears the shown error.
            PwField(p1, hint) {
                p1 = it
                err = ""
            }
            if (twice) {
                Spacer(Modifier.height(10.dp))
                PwField(p2, "再输一遍") {
                    p2 = it
                    err = ""
                }
            }
            if (err.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text(err, fontSize = 11.sp, color = Canvas.danger, lineHeight = 18.sp)
            }
            Spacer(Modifier.height(18.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (busy) {
                    CircularProgressIndicator(
                        Modifier.size(14.dp),
                        color = Ink.black38,
                        strokeWidth = 1.6.dp
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    if (busy) "处理中…" else "确定",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.clickable(enabled = !busy) {
                        // A mismatch is caught here and onSubmit is never called. Only p1 is
                        // passed on; p2 serves only this check.
                        if (twice && p1 != p2) {
                            err = "两次输入不一致"
                            return@clickable
                        }
                        err = ""
                        // Disables both buttons until onSubmit returns, which blocks double
                        // submits.
                        busy = true
                        scope.launch {
                            val e = onSubmit(p1)
                            // Cleared before the outcome is checked, so on error the buttons work
                            // again for a retry.
                            busy = false
                            if (e.isEmpty()) onDismiss() else err = e
                        }
                    }
                )
                Spacer(Modifier.weight(1f))
                Text(
                    "取消",
                    fontSize = 14.sp,
                    color = Ink.black55,
                    modifier = Modifier.clickable(enabled = !busy) { onDismiss() }
                )
            }
        }
    }
}
