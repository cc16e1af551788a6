/*
 * Runs Update.check and hands whatever it returns to nav.say.
 */
package plan.jiyiho.cn.gain.ui

import plan.jiyiho.cn.gain.data.Update

class CheckUpdateAction(
    private val nav: Nav,
) {
    suspend operator fun invoke() {
        nav.say(Update.check())
    }
}
