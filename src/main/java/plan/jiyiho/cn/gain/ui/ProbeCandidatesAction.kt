/*
 * Probes candidates in order and stops at the first snapshot or at the first failure other than
 * "no backup yet". If no candidate succeeds, it reports the last message.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.gain.data.Cloud

/** 逐个探测候选密钥：首个有备份的写入 shown 并切到 rev；否则提示失败原因 */
internal suspend fun probeCandidates(
    cands: ArrayList<String>,
    nav: Nav,
    snap: MutableState<Cloud.Snapshot?>,
    shown: MutableState<String>,
    busy: MutableState<Boolean>,
    pane: MutableState<String>,
) {
    var lastMsg = "这个云端密钥在云上还没有备份"
    for (c in cands) {
        val (sn, msg) = Cloud.probe(c)
        if (sn != null) { snap.value = sn; shown.value = c; busy.value = false; pane.value = "rev"; lastMsg = ""; break }
        // Only the no-backup message lets the loop try the next candidate; any other message ends
        // the search.
        lastMsg = msg; if (msg != "这个云端密钥在云上还没有备份") break
    }
    busy.value = false
    // An empty list keeps the initial no-backup message, so that message is still shown; success
    // clears lastMsg, so nothing is shown.
    if (lastMsg.isNotEmpty()) nav.say(lastMsg)
}
