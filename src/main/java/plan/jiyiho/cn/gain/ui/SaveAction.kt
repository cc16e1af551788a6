/*
 * Validates the draft and writes it to Store. It updates the edited record when there is one and
 * adds a new record otherwise. It then reports the result through nav.say and calls onDismiss.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.gain.data.Gain
import plan.jiyiho.cn.gain.data.Store

class SaveAction(
    private val nav: Nav,
    private val editing: Gain?,
    private val onDismiss: () -> Unit,
    private val d: MutableState<Draft>
) : () -> Unit {
    override fun invoke() {
        // Empty or unparseable text becomes 0.0 and fails the check below; for example, "" gives
        // 0.0.
        val amt = d.value.amount.toDoubleOrNull() ?: 0.0
        if (amt <= 0) {
            nav.say("先填金额")
            return
        }
        // A blank source falls back to the first live source, or to "" when there is none.
        val sid = d.value.sourceId.ifEmpty { Store.live().firstOrNull()?.id ?: "" }
        // A blank type falls back to that source's first type, then to 其他.
        val t = d.value.type.ifEmpty { Store.source(sid)?.types?.firstOrNull() ?: "其他" }
        val st = if (d.value.pending) "pending" else "received"
        // copy keeps the edited record's id; the expected date is stored only for pending entries
        // and is otherwise "".
        if (editing != null) {
            Store.update(
                editing.copy(
                    sourceId = sid, type = t, amount = amt, date = d.value.date,
                    status = st, expectedDate = if (d.value.pending) d.value.expected else "",
                    note = d.value.note, gross = d.value.gross.toDoubleOrNull() ?: 0.0,
                )
            )
            nav.say("已保存")
        } else {
            Store.add(
                Gain(
                    id = newId("g"), sourceId = sid, type = t, amount = amt, date = d.value.date,
                    status = st, expectedDate = if (d.value.pending) d.value.expected else "",
                    note = d.value.note.trim(), gross = d.value.gross.toDoubleOrNull() ?: 0.0,
                )
            )
            nav.say("已记下 · ${Store.name(sid)} ¥${fmt(amt)}")
        }
        // Reached only after a save, because a bad amount returns early and leaves the form open.
        onDismiss()
    }
}
