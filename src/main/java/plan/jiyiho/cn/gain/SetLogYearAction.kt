package plan.jiyiho.cn.gain

import plan.jiyiho.cn.gain.ui.Nav

class SetLogYearAction(
    private val nav: Nav
) : (String) -> Unit {
    /**
     * Empty or non-numeric text makes toInt throw NumberFormatException, leaving logYear
     * unchanged. Another year leaves the single-month view, whose month belongs to the year before.
     */
    override fun invoke(year: String) {
        nav.logYear = year.toInt()
        nav.solo = null
    }
}
