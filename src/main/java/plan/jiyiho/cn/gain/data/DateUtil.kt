/*
 * Converts between yyyy-MM-dd strings and Calendar fields in the default time zone, giving year,
 * zero-based month, day of month, day differences from today and Chinese labels. `cal` is the
 * single parser: every field getter and `daysFromToday` go through it, and it truncates the result
 * to midnight.
 */
package plan.jiyiho.cn.gain.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** 日期小工具（到日，本地时区）。日期统一存 yyyy-MM-dd 字符串，可读可排序。 */
object DateUtil {
    private val DAY = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val MON = SimpleDateFormat("yyyy-MM", Locale.US)

    fun today(): String = DAY.format(Date())
    fun month(): String = MON.format(Date())
    fun day(offset: Int): String {
        val c = Calendar.getInstance(); c.add(Calendar.DATE, offset); return DAY.format(c.time)
    }

    fun cal(iso: String): Calendar {
        val c = Calendar.getInstance()
        // An unparseable string throws and is caught, leaving the calendar at now, so bad input
        // reads as today's date.
        try { c.time = DAY.parse(iso) ?: Date() } catch (_: Exception) {}
        // 截到当天零点，保证「天差」按整天算
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c
    }
    fun year(iso: String): Int = cal(iso).get(Calendar.YEAR)
    fun monthIndex(iso: String): Int = cal(iso).get(Calendar.MONTH)
    fun dayOfMonth(iso: String): Int = cal(iso).get(Calendar.DAY_OF_MONTH)
    /** 距「今天」几天（负=过去，正=未来） */
    fun daysFromToday(iso: String): Int {
        val d = cal(iso).timeInMillis
        val t = cal(today()).timeInMillis
        // Rounding the day quotient absorbs 23- or 25-hour daylight-saving days; for example, 23
        // hours gives 0.958, which rounds to 1.
        return Math.round((d - t) / 86_400_000.0).toInt()
    }

    fun cnMonth(m0: Int): String = "${m0 + 1}月"
    fun cnMonthLong(m0: Int): String =
        arrayOf("一月","二月","三月","四月","五月","六月","七月","八月","九月","十月","十一月","十二月")[m0]
    fun cnDate(iso: String): String {
        val c = cal(iso)
        return "${c.get(Calendar.MONTH) + 1}月${c.get(Calendar.DAY_OF_MONTH)}日"
    }
    /** 今天 / 昨天 / 前天 / X月Y日 */
    fun dayLabel(iso: String): String {
        val d = daysFromToday(iso)
        return when (d) { 0 -> "今天"; -1 -> "昨天"; -2 -> "前天"; else -> cnDate(iso) }
    }

    /** 当月一日是星期几（1=周日…7=周六） */
    fun firstDayOfMonth(y: Int, m: Int): Int {
        val c = Calendar.getInstance(); c.set(y, m, 1); return c.get(Calendar.DAY_OF_WEEK)
    }
    fun daysInMonth(y: Int, m: Int): Int {
        val c = Calendar.getInstance(); c.set(y, m, 1)
        // For m=1 in a leap year this returns 29.
        return c.getActualMaximum(Calendar.DAY_OF_MONTH)
    }
    fun iso(y: Int, m: Int, d: Int): String {
        // Calendar is lenient, so an overflowing day rolls forward; m=1, d=30 in a non-leap year
        // formats as March 2.
        val c = Calendar.getInstance(); c.set(y, m, d); return DAY.format(c.time)
    }
}
