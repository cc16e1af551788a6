/*
 * Shows the empty-state message for the year in nav.logYear, with the same 26dp horizontal padding
 * as the gain rows.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class LogScreenEmpty(val nav: Nav) {
    @Composable
    fun LazyItemScope.Content() {
        Column(Modifier.padding(horizontal = 26.dp), Arrangement.Top, Alignment.Start) {
            // The year is read from nav on each composition, so the title follows the year
            // currently shown.
            Empty(nav, "${nav.logYear} 年没有记录", "点「记一笔」，记下第一笔所得。")
        }
    }
}
