/*
 * Returns its Int argument unchanged; for example, -96 gives -96.
 */
package plan.jiyiho.cn.gain.ui

object SheetSlideOut : Function1<Int, Int> {
    override fun invoke(value: Int) = value
}
