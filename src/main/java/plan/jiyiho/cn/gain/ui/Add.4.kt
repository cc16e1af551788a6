package plan.jiyiho.cn.gain.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.gain.ui.theme.Canvas
import plan.jiyiho.cn.gain.ui.theme.Ink

@Composable
fun Underline(value: String, onChange: (String) -> Unit, placeholder: String, right: Boolean = false) {
    // Set by the text field's focus events; read inside drawBehind, so a focus change only redraws
    // the underline.
    var focused by remember { mutableStateOf(false) }
    Box(
        Modifier.fillMaxWidth()
            .drawBehind {
                // drawBehind comes before padding, so it covers the 12dp vertical padding and the
                // rule sits below the text. Subtracting one line height keeps the rule inside the
                // bounds.
                val lineH = 1.dp.toPx()
                drawRect(color = if (focused) Ink.black55 else Canvas.rule, topLeft = Offset(0f, size.height - lineH), size = Size(size.width, lineH))
            }
            .padding(horizontal = 0.dp, vertical = 12.dp)
    ) {
        BasicTextField(
            value = value, onValueChange = onChange,
            modifier = Modifier.fillMaxWidth().onFocusEvent { focused = it.isFocused },
            textStyle = TextStyle(color = if (right) Ink.black55 else Ink.black92, fontSize = (if (right) 22 else 16).sp, textAlign = if (right) TextAlign.End else TextAlign.Start),
            singleLine = true,
            decorationBox = { inner ->
                Box {
                    // Same font size as the field text, so the placeholder lines up with typed
                    // input.
                    if (value.isEmpty()) Text(placeholder, color = Ink.black16, fontSize = (if (right) 22 else 16).sp, modifier = if (right) Modifier.fillMaxWidth() else Modifier)
                    // Drawn after the placeholder so the input and cursor sit on top of it.
                    inner()
                }
            },
        )
    }
}
