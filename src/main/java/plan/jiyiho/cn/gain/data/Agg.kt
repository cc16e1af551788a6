/*
 * Sums gain amounts split by the `pending` flag and filters gains by calendar year and zero-based
 * month, with every date check parsing the gain's date string through DateUtil.
 */
package plan.jiyiho.cn.gain.data

object Agg {
    /**
     * 收入口径：收入 = Σ(到账记录)；在途单独累计。
     * 只做简单相加，不做任何拆解或减法；`pending=true` 的单子单独累计，不并入本数。
     */
    fun received(list: List<Gain>): Double = list.filter { !it.pending }.sumOf { it.amount }
    fun pending(list: List<Gain>): Double = list.filter { it.pending }.sumOf { it.amount }

    /** 指定月 */
    fun inMonth(list: List<Gain>, y: Int, m: Int) =
        list.filter { DateUtil.year(it.date) == y && DateUtil.monthIndex(it.date) == m }
    /** 指定年 */
    fun inYear(list: List<Gain>, y: Int) = list.filter { DateUtil.year(it.date) == y }

    /**
     * 去年同期到账：去年同月，且「同期」截到今天的等效时段。
     * 若查询的是今年、且 [throughDay] 小于去年该月天数，去年也只算到 [throughDay] 号为止，
     * 同一天的口径才可比。
     * [throughDay] = 对比日那天是几号。只看到账（不含在途）。
     */
    fun samePeriodLastYear(list: List<Gain>, y: Int, m: Int, throughDay: Int): Double {
        val lastY = y - 1
        // The cap applies only when `y` is the current year and `throughDay` is below last year's
        // month length: for m=1 with a 28-day February, throughDay 15 counts Feb 1–15, while
        // throughDay 28 sets no cap.
        val capped = throughDay < DateUtil.daysInMonth(lastY, m) && y == DateUtil.year(DateUtil.today())
        return list.filter {
            DateUtil.year(it.date) == lastY && DateUtil.monthIndex(it.date) == m
                && (!capped || DateUtil.dayOfMonth(it.date) <= throughDay)
                && !it.pending
        }.sumOf { it.amount }
    }
}
