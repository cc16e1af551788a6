/*
 * Steps the calendar dialog back one month, reading and writing the same shared month and year
 * state as the forward step.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

// decrement the month, rolling the year back across January
private class CalendarDialogPrevMonth(
    private val monthState: MutableState<Int>,
    private val yearState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Without this check the else branch would set the month to -1, so month 0 wraps to 11
        // before the year is lowered.
        if (calendarDialogMonth(monthState) == 0) {
            setCalendarDialogMonth(monthState, 11)
            setCalendarDialogYear(yearState, calendarDialogYear(yearState) - 1)
        } else {
            setCalendarDialogMonth(monthState, calendarDialogMonth(monthState) - 1)
        }
    }
}
