/*
 * Binds an index to a change callback, so invoking it reports that index.
 */
package plan.jiyiho.cn.gain.ui

class SegmentedPick(private val onChange: (Int) -> Unit, private val i: Int) : () -> Unit {
    override fun invoke() {
        onChange(i)
    }
}
