/*
 * When invoked, dismisses the modal first and then runs the bound action's function.
 */
package plan.jiyiho.cn.gain.ui

class FrostedModalAction(
    private val onDismiss: () -> Unit,
    private val action: Action
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        action.fn()
    }
}
