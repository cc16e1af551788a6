/*
 * A private Rect callback that ignores its argument and does nothing.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.ui.geometry.Rect

private object LedgerRowIgnore : (Rect) -> Unit {
    override fun invoke(rect: Rect) {
    }
}
