/*
 * Steps the calendar dialog forward one month, reading and writing the shared month and year
 * state.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

private class CalendarDialogNextMonth(
    private val monthState: MutableState<Int>,
    private val yearState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Months run from 0 to 11, so month 11 wraps to 0 and the year goes up by one.
        if (calendarDialogMonth(monthState) == 11) {
            setCalendarDialogMonth(monthState, 0)
            setCalendarDialogYear(yearState, calendarDialogYear(yearState) + 1)
        } else {
            setCalendarDialogMonth(monthState, calendarDialogMonth(monthState) + 1)
        }
    }
}
