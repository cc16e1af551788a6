package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.gain.data.DateUtil

class DateChange(
    private val d: MutableState<Draft>,
    private val calFor: MutableState<String>
) : (String) -> Unit {
    override fun invoke(label: String) {
        val c = d.value
        // Other labels, including "更早", keep the current date.
        val dd: String = when (label) {
            "今天" -> DateUtil.today()
            "昨天" -> DateUtil.day(-1)
            "前天" -> DateUtil.day(-2)
            else -> d.value.date
        }
        d.value = c.copy(date = dd)
        // Only "更早" hands the choice to calFor as "date".
        if (label == "更早") calFor.value = "date"
    }
}
