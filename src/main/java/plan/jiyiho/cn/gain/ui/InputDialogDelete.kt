/*
 * Runs the delete callback first and then dismisses the dialog.
 */
package plan.jiyiho.cn.gain.ui

private class InputDialogDelete(
    private val onDelete: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDelete()
        onDismiss()
    }
}
