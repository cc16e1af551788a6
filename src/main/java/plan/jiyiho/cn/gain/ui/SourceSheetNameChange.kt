/*
 * Writes each edit of the source name field into the shared name state, without trimming.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState

private class SourceSheetNameChange(
    private val nameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setSourceSheetName(nameState, it)
    }
}
