/*
 * Lazy-list item that renders a one-line summary of a list of gains: the count, the received total
 * and, only when positive, the pending total. The line sits in a padded column between two
 * spacers.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.gain.data.Agg
import plan.jiyiho.cn.gain.data.Gain
import plan.jiyiho.cn.gain.ui.theme.Ink

class LogSummaryItem(private val list: List<Gain>) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier.padding(horizontal = 26.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Spacing is asymmetric: 16 dp above the text and 40 dp below it.
            Spacer(Modifier.height(16.dp))
            // The pending segment is appended only when Agg.pending is above zero, so a zero
            // pending total ends the line after the received amount.
            val summary = "共 ${list.size} 笔 · 已到账 ¥${fmt(Agg.received(list))}" +
                (if (Agg.pending(list) > 0) " · 在路上 ¥${fmt(Agg.pending(list))}" else "")
            Text(text = summary, color = Ink.black38, fontSize = 11.sp)
            Spacer(Modifier.height(40.dp))
        }
    }
}
