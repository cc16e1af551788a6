package plan.jiyiho.cn.gain.ui

import plan.jiyiho.cn.gain.data.DateUtil
import java.util.UUID

fun newId(p: String) = p + System.currentTimeMillis().toString(36) + UUID.randomUUID().toString().take(4)

// 金额输入清洗：只留数字和一个小数点，至多两位小数
fun digits(s: String): String {
    var t = s.filter { it.isDigit() || it == '.' }
    val parts = t.split('.')
    // Dots after the first are dropped, so "1.2.3" becomes "1.23"; with a single dot, at most two
    // decimals are kept.
    t = if (parts.size > 2) parts[0] + "." + parts.drop(1).joinToString("") else if (parts.size == 2 && parts[1].length > 2) parts[0] + "." + parts[1].take(2) else t
    return t
}

/**
 * Zero or negative gives an empty string; whole values drop ".0", so 5.0 prints "5".
 */
private fun trimNum(v: Double): String = if (v <= 0.0) "" else if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

private fun Draft.hintOf(): String {
    val n = amount.toDoubleOrNull() ?: 0.0
    return when {
        n <= 0 -> "实得金额"
        pending -> if (expected.isNotEmpty()) "预计 ${DateUtil.cnDate(expected)} 到账" else "¥${fmt(n)} 在路上，不计入已获得"
        else -> "¥${fmt(n)} 已到账"
    }
}
