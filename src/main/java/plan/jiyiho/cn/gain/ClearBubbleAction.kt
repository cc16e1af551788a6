/*
 * Callback that closes the row bubble by setting nav.bubble to null.
 */
package plan.jiyiho.cn.gain

import plan.jiyiho.cn.gain.ui.Nav

class ClearBubbleAction(
    private val nav: Nav
) : () -> Unit {
    override fun invoke() {
        nav.bubble = null
    }
}
