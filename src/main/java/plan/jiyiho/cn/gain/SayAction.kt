/*
 * Adapts nav.say to a String callback, the form AppShell registers through Cloud.setSink.
 */
package plan.jiyiho.cn.gain

import plan.jiyiho.cn.gain.ui.Nav

class SayAction(
    private val nav: Nav
) : (String) -> Unit {
    override fun invoke(text: String) {
        nav.say(text)
    }
}
