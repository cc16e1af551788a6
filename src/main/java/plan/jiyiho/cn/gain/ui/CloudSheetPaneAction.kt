/*
 * Runs the sheet's main button, choosing the work from the current pane: "set" checks a new key,
 * "in" looks up an entered key, "code" binds the shown key, "rev" restores a fetched snapshot, and
 * any other pane goes back. All sheet state lives in the MutableState holders passed in, so this
 * action and the code that owns those holders read and write the same values. Binding and
 * importing are handed to helper actions that receive the nav and the coroutine scope, and the
 * import is launched on that scope.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.gain.data.Cloud

class CloudSheetPaneAction(
    private val nav: Nav,
    private val scope: CoroutineScope,
    private val pane: MutableState<String>,
    private val typed: MutableState<String>,
    private val hint: MutableState<String>,
    private val badHint: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val snap: MutableState<Cloud.Snapshot?>,
    private val shown: MutableState<String>,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        when (pane.value) {
            "set" -> {
                val k = typed.value.trim()
                when {
                    // Length is checked after trimming, so "  abcdefg  " (7 characters) only shows
                    // a red hint and nothing is bound.
                    k.length < 8 -> {
                        hint.value = "太短了，至少 8 位。"
                        badHint.value = true
                    }
                    // A key that is long enough but flagged by Cloud.weak is not bound directly;
                    // the user either keeps it (BindAction) or returns to typing
                    // (ResetToSetAction).
                    Cloud.weak(k) -> nav.ask(
                        title = "这把密钥偏弱",
                        body = "偏短或太常见，别人更容易猜到并解开你的云端数据。",
                        actions = listOf(
                            Action(
                                "仍用它",
                                fn = BindAction(k, nav, scope),
                            ),
                            Action("换一个", fn = ResetToSetAction(typed, hint, badHint, pane)),
                        ),
                    )
                    else -> bindIt(k, nav, scope)
                }
            }

            "in" -> {
                val raw = typed.value.trim()
                // Blank or whitespace-only input only shows a message; busy is left unchanged and
                // no lookup starts.
                if (raw.isEmpty()) {
                    nav.say("先输入你的云端密钥")
                } else {
                    // Try the key as typed first, then its normalized form if that differs
                    val cands = mutableListOf(raw)
                    val normed = Cloud.norm(raw)
                    // The normalized form is only tried when it is a whole 5-5-5-5-2 key (26 characters).
                    if (normed != raw && normed.length == 26) cands += normed
                    // Busy is set before the launch, so it is already true while the candidate
                    // keys are tried.
                    busy.value = true
                    scope.launch(block = CloudSheetImportKeysBlock(cands, nav, snap, shown, busy, pane))
                }
            }

            "code" -> bindIt(shown.value, nav, scope)

            "rev" -> {
                val s = snap.value
                // Without a fetched snapshot the button does nothing; with one, the data is
                // applied with the shown key, the sheet closes and the overview tab opens with the
                // restored gain count.
                if (s != null) {
                    Cloud.applySnapshot(s, shown.value)
                    onDismiss()
                    nav.go(Tab.OVERVIEW)
                    nav.say("已从云端恢复 · ${s.gains.size} 笔")
                }
            }

            else -> back(pane, typed, hint, badHint, snap)
        }
    }
}
