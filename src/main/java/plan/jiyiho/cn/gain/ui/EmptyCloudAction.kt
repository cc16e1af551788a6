/*
 * A shared no-op callback for places that need a () -> Unit.
 */
package plan.jiyiho.cn.gain.ui

/** 空操作 */
internal object EmptyCloudAction : () -> Unit {
    override fun invoke() {}
}
