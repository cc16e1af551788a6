/*
 * A private zero-argument callback whose invoke does nothing, visible only in this file.
 */
package plan.jiyiho.cn.gain.ui

private object NoOpDeleteAction : () -> Unit {
    override fun invoke() {}
}
