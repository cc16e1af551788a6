package plan.jiyiho.cn.gain.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import plan.jiyiho.cn.gain.ui.theme.Canvas
import plan.jiyiho.cn.gain.ui.theme.Ink

// Dialog with a title and a text field, plus OK, cancel and an optional delete action.
@Composable
fun InputDialog(
    title: String, initial: String, hint: String,
    canDelete: Boolean, onOk: (String) -> Unit, onDelete: () -> Unit, onDismiss: () -> Unit,
) {
    // Not keyed, so `initial` is read only when the dialog first composes; a later change to
    // `initial` does not reset the text while it stays shown.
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
                Text("确定", fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    modifier = Modifier.clickable(enabled = text.trim().isNotEmpty()) {
                        val v = text.trim()
                        // 先关对话框再提交。
                        onDismiss()
                        onOk(v)
                    }.padding(vertical = 8.dp))
                if (canDelete) {
                    // Here `onDelete` runs before `onDismiss`, the reverse of the OK order.
                    Text("删除", fontSize = 14.sp, color = Canvas.danger,
                        modifier = Modifier.clickable { onDelete(); onDismiss() }.padding(vertical = 8.dp))
                }
                // Takes the leftover width, pushing cancel to the far right.
                Spacer(Modifier.weight(1f))
                Text("取消", fontSize = 14.sp, color = Ink.black55,
                    modifier = Modifier.clickable(onClick = onDismiss).padding(vertical = 8.dp))
            }
        }
    }
}
