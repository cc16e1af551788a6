/*
 * Shows a grey 44sp "0" placeholder at the top-left while the draft amount is empty, then draws
 * the caller's inner content over it.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.gain.ui.theme.Ink

@Composable
fun AddAmountBox(d: MutableState<Draft>, inner: @Composable () -> Unit) {
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart, content = {
        if (d.value.amount.length == 0) {
            Text(text = "0", color = Ink.black16, fontSize = 44.sp)
        }
        inner()
    })
}
