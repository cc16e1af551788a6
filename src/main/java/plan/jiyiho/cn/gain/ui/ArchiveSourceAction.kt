/*
 * Zero-argument callback that, when invoked, archives the captured source in Store by its id.
 */
package plan.jiyiho.cn.gain.ui

import plan.jiyiho.cn.gain.data.Source
import plan.jiyiho.cn.gain.data.Store

class ArchiveSourceAction(private val a: Source) : () -> Unit {
    override fun invoke() {
        Store.archiveSource(a.id)
    }
}
