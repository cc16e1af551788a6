/*
 * Launches Cloud.revoke on the given scope without waiting, then reports whatever it returns
 * through nav.say.
 */
package plan.jiyiho.cn.gain.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import plan.jiyiho.cn.gain.data.Cloud

class RevokeAction(
    private val scope: CoroutineScope,
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        scope.launch { nav.say(Cloud.revoke()) }
    }
}
