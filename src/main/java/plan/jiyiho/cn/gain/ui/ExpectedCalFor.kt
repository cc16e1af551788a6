/*
 * Callback that points the shared calendar target at "expected".
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

class ExpectedCalFor(private val calFor: MutableState<String>) :
    () -> Unit {
    override fun invoke() {
        calFor.value = "expected"
    }
}
