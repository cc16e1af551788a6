/*
 * Renders a month's gain rows as a collapsible block inside a lazy list item. Content runs in the
 * ColumnScope handed in by the caller, and GainRow draws each Gain in rows with the shared Nav.
 * Since open is fixed per instance, the block expands or shrinks when a recomposition supplies a
 * different value.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.gain.data.Gain
import plan.jiyiho.cn.gain.ui.theme.Ease

class AnimatedGainListItem(
    private val columnScope: ColumnScope,
    private val open: Boolean,
    private val rows: List<Gain>,
    private val nav: Nav,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Brings the stored ColumnScope into scope so that the ColumnScope overload of
        // AnimatedVisibility is the one called.
        with(columnScope) {
            AnimatedVisibility(
                visible = open,
                enter = expandVertically(tween(260, easing = Ease.out)),
                exit = shrinkVertically(tween(260, easing = Ease.out)),
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 26.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    for (g in rows) {
                        GainRow(nav, g)
                    }
                }
            }
        }
    }
}
