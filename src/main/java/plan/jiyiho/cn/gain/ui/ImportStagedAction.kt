/*
 * Merges the staged gains, sources and string list into Store, clears the stage and switches to
 * the overview tab.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.gain.data.Gain
import plan.jiyiho.cn.gain.data.Source
import plan.jiyiho.cn.gain.data.Store

/** 把暂存的导入内容并入 Store，清掉暂存，回到总览。 */
class ImportStagedAction(
    private val nav: Nav,
    private val p: Triple<List<Gain>, List<Source>, List<String>>,
    private val staged: MutableState<Triple<List<Gain>, List<Source>, List<String>>?>,
) : () -> Unit {
    override fun invoke() {
        readStaged(staged)?.let { (g, s, t) -> Store.importAll(g, s, t) }
        clearStaged(staged)
        nav.go(Tab.OVERVIEW)
        // The count comes from p, not from the stage, so it shows even if nothing was staged.
        nav.say("已导入 ${p.first.size} 笔")
    }
}
