/*
 * Callback that sets the shared showGross flag to true; nothing here sets it back to false.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

class ShowGrossOn(private val showGross: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        showGross.value = true
    }
}
