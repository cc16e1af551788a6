/*
 * No-argument callback that asks nav to open the source editor, passing null.
 */
package plan.jiyiho.cn.gain.ui

class OpenSourceEditor(private val nav: Nav) :
    () -> Unit {
    override fun invoke() {
        nav.openSourceEditor(null)
    }
}
