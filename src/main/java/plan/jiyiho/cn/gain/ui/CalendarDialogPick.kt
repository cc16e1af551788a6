/*
 * Passes the stored ISO date string to the pick callback when invoked.
 */
package plan.jiyiho.cn.gain.ui

private class CalendarDialogPick(
    private val onPick: (String) -> Unit,
    private val iso: String,
) : () -> Unit {
    override fun invoke() {
        onPick(iso)
    }
}
