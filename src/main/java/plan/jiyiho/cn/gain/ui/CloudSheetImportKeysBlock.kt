package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.gain.data.Cloud

/** 「我已经有密钥」的探测：把候选密钥交给 probeCandidates 逐个试 */
internal class CloudSheetImportKeysBlock(
    private val cands: List<String>,
    private val nav: Nav,
    private val snap: MutableState<Cloud.Snapshot?>,
    private val shown: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val pane: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        probeCandidates(ArrayList(cands), nav, snap, shown, busy, pane)
    }
}
