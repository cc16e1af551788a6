/*
 * Binds one item string to a pick callback, so invoking it reports that item.
 */
package plan.jiyiho.cn.gain.ui

class ChipGridPick(
    private val onPick: (String) -> Unit,
    private val item: String
) : () -> Unit {
    override fun invoke() = onPick(item)
}
