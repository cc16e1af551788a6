/*
 * Stateless callback object that dismisses the update notice through Update when invoked.
 */
package plan.jiyiho.cn.gain.ui

import plan.jiyiho.cn.gain.data.Update

object DismissUpdate : () -> Unit {
    override fun invoke() {
        Update.dismiss()
    }
}
