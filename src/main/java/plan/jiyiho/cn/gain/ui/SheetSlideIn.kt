/*
 * Returns its Int argument unchanged; for example, 240 gives 240.
 */
package plan.jiyiho.cn.gain.ui

object SheetSlideIn : Function1<Int, Int> {
    override fun invoke(value: Int) = value
}
