/*
 * Undo callback for deleting a source that re-adds every removed gain to Store, then re-adds the
 * source itself.
 */
package plan.jiyiho.cn.gain.ui

import plan.jiyiho.cn.gain.data.Gain
import plan.jiyiho.cn.gain.data.Source
import plan.jiyiho.cn.gain.data.Store

class UndoDeleteSource(private val gone: List<Gain>, private val s: Source) : () -> Unit {
    override fun invoke() {
        // Gains go back one by one before the source. An empty list restores only the source.
        gone.forEach { Store.add(it) }
        Store.addSource(s)
    }
}
