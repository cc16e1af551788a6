/*
 * When invoked, dismisses the popover first and then reports the bound string to the pick
 * callback.
 */
package plan.jiyiho.cn.gain.ui

class PopoverPick(
    private val onDismiss: () -> Unit,
    private val onPick: (String) -> Unit,
    private val c: String
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onPick(c)
    }
}
