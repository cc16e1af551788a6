/*
 * Callback that selects its calendar day, or clears the selection to 0 if that day is already
 * selected.
 */
package plan.jiyiho.cn.gain.ui

class ToggleCalDay(private val nav: Nav, private val d: CalDay) : () -> Unit {
    override fun invoke() {
        // For example, with calDay at 5 and d.day 5, the selection becomes 0.
        nav.calDay = if (nav.calDay == d.day) 0 else d.day
    }
}
