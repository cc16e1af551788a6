/*
 * When invoked, calls the dismiss callback first and then runs the bound action's function.
 */
package plan.jiyiho.cn.gain.ui

class RowBubbleAction(private val onDismiss: () -> Unit, private val action: Action) :
    () -> Unit {
    override fun invoke() {
        onDismiss()
        action.fn()
    }
}
