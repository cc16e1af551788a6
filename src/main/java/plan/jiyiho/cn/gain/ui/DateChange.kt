/*
 * Sets the draft date from a quick-pick label and, for 更早, also points the shared calendar target
 * at "date".
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.gain.data.DateUtil

class DateChange(
    private val d: MutableState<Draft>,
    private val calFor: MutableState<String>
) : (String) -> Unit {
    override fun invoke(label: String) {
        // Any label other than the three listed, including 更早, keeps the current draft date.
        val dd = when (label) {
            "今天" -> DateUtil.today()
            "昨天" -> DateUtil.day(-1)
            "前天" -> DateUtil.day(-2)
            else -> d.value.date
        }
        d.value = d.value.copy(date = dd)
        // Runs after the date write, so the calendar target changes while the date stays as it
        // was.
        if (label == "更早") calFor.value = "date"
    }
}
