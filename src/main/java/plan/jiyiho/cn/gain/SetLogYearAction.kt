package plan.jiyiho.cn.gain

import plan.jiyiho.cn.gain.ui.Nav

class SetLogYearAction(
    private val nav: Nav
) : (String) -> Unit {
    /**
     * Empty or non-numeric text makes toInt throw NumberFormatException, leaving logYear
     * unchanged.
     */
    override fun invoke(year: String) {
        nav.logYear = year.toInt()
    }
}
