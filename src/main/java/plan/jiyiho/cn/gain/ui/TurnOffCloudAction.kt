/*
 * Turns cloud sync off synchronously, then shows a fixed confirmation through nav.say.
 */
package plan.jiyiho.cn.gain.ui

import plan.jiyiho.cn.gain.data.Cloud

class TurnOffCloudAction(
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        Cloud.turnOff()
        nav.say("云端同步已关闭")
    }
}
