/*
 * Returns its Int argument unchanged; for example, 120 gives 120.
 */
package plan.jiyiho.cn.gain.ui

object ToastSlideIn : Function1<Int, Int> {
    override fun invoke(value: Int) = value
}
