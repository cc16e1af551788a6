/*
 * Holds a gain entry form's raw inputs; text fields start empty, pending starts false, and date
 * takes today's date each time a Draft is created.
 */
package plan.jiyiho.cn.gain.ui

import plan.jiyiho.cn.gain.data.DateUtil

data class Draft(
    val amount: String = "",
    val sourceId: String = "",
    val type: String = "",
    val date: String = DateUtil.today(),
    val pending: Boolean = false,
    val expected: String = "",
    val note: String = "",
    val gross: String = "",
)
