/*
 * A single shared no-argument callback that does nothing when invoked.
 */
package plan.jiyiho.cn.gain.ui

object SectionTitleNoop : () -> Unit {
    override fun invoke() {
    }
}
