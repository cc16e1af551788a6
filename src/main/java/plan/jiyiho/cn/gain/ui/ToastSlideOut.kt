/*
 * Returns its Int argument unchanged; for example, 0 gives 0.
 */
package plan.jiyiho.cn.gain.ui

object ToastSlideOut : Function1<Int, Int> {
    override fun invoke(value: Int) = value
}
