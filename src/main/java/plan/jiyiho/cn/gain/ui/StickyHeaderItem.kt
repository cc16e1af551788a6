/*
 * Draws the month header for nav.logYear, and its trailing callback passes this item's key to
 * nav.fold.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.gain.data.Gain

class StickyHeaderItem(
    private val nav: Nav,
    private val month: Int,
    private val rows: List<Gain>,
    private val open: Boolean,
    private val key: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        MonthHead(nav, nav.logYear, month, rows, open) { nav.fold(key) }
    }
}
