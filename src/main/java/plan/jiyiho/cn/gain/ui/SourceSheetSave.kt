/*
 * Validates and saves the source sheet. It trims the name and shows a message through nav if the
 * name is empty or already used. It then either updates the edited source or adds a new one with
 * the selected kind and types. Finally it reports the result and dismisses the sheet.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.gain.data.Source
import plan.jiyiho.cn.gain.data.Store

class SourceSheetSave(
    private val nav: Nav,
    private val editing: Source?,
    private val onDismiss: () -> Unit,
    private val nameState: MutableState<String>,
    private val typesState: MutableState<List<String>>,
    private val kindState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val nm = sourceSheetName(nameState).trim()
        if (nm.isEmpty()) {
            nav.say("\u5148\u7ed9\u6765\u6e90\u8d77\u4e2a\u540d\u5b57")
            return
        }
        // The source being edited is excluded by id, so keeping its own name passes. When adding,
        // editing?.id is null, so every source with the same name counts as a clash.
        if (Store.sources.any { it.name == nm && it.id != editing?.id }) {
            nav.say("\u5df2\u7ecf\u6709\u540c\u540d\u6765\u6e90\u4e86")
            return
        }
        // If no types were chosen, the source gets one type equal to its name, so a name X gives
        // types [X].
        val tps = sourceSheetTypes(typesState).ifEmpty { listOf(nm) }
        if (editing != null) {
            Store.editSource(editing.copy(name = nm, kind = sourceSheetKind(kindState), types = tps))
        } else {
            Store.addSource(Source(newId("s"), nm, sourceSheetKind(kindState), tps))
        }
        nav.say(if (editing == null) "\u5df2\u5efa\u597d \u00b7 $nm" else "\u5df2\u4fdd\u5b58")
        // Dismissal happens only after a successful save, because the early returns leave the
        // sheet open.
        onDismiss()
    }
}
