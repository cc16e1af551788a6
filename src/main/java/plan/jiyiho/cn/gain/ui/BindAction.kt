/*
 * Wraps the fixed key t, nav and scope so that bindIt can be passed as a no-argument callback.
 */
package plan.jiyiho.cn.gain.ui

import kotlinx.coroutines.CoroutineScope

/** 用 t 调用 bindIt 绑定密钥 */
internal class BindAction(
    private val t: String,
    private val nav: Nav,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        bindIt(t, nav, scope)
    }
}
