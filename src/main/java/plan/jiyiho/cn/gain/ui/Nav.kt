/*
 * Holds navigation and overlay state as Compose mutable state, so composables that read a field
 * recompose when it changes. Opener methods bump a sequence counter on every call, even when the
 * other fields they set are unchanged. ask and pop keep modal and bubble exclusive, since each
 * clears the other. go switches tab and clears the source detail and every transient overlay.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import plan.jiyiho.cn.gain.data.Gain
import plan.jiyiho.cn.gain.ui.theme.AccentTheme

class Nav {
    var tab by mutableStateOf(Tab.OVERVIEW)
    var sourceDetail: String? by mutableStateOf(null)
    var addSheet by mutableStateOf(false)
    var editing: Gain? by mutableStateOf(null)
    var sourceSheet by mutableStateOf(false)
    var sourceSheetId: String? by mutableStateOf(null)
    var addSeq by mutableStateOf(0)   // 每次打开新增 +1
    var srcSeq by mutableStateOf(0)   // 每次打开来源编辑 +1
    var modal by mutableStateOf<Triple<String, String, List<Action>>?>(null)
    var bubble by mutableStateOf<BubbleSpec?>(null)
    /**
     * The message pairs with an optional undo callback, and say replaces any toast already shown.
     */
    var toast by mutableStateOf<Pair<String, (() -> Unit)?>?>(null)

    fun say(t: String, undo: (() -> Unit)? = null) { toast = t to undo }
    var accent by mutableStateOf(AccentTheme.RED)
    var logYear by mutableStateOf(0); var logFilter by mutableStateOf(0)
    var statsTab by mutableStateOf(0); var calDay by mutableStateOf(0)
    var addDate by mutableStateOf<String?>(null)   // 新增收益时预设的日期
    /**
     * addSeq changes on every call, so reopening with the same Gain still produces a new value.
     */
    fun openAdd(g: Gain? = null) { editing = g; addSeq++; addSheet = true }
    /**
     * addDate is set before openAdd, and openAdd itself never clears it.
     */
    fun openAddAt(date: String) { addDate = date; openAdd(null) }
    var collapsed by mutableStateOf<Set<String>>(emptySet())   // 已折叠的月键 "y-m"
    var solo by mutableStateOf<String?>(null)                  // 速览的月键
    var yearPop by mutableStateOf<Rect?>(null)
    var cloudSheet by mutableStateOf(false); var cloudEntry by mutableStateOf("menu")
    fun openSourceEditor(id: String?) { sourceSheetId = id; srcSeq++; sourceSheet = true }
    fun ask(title: String, body: String, actions: List<Action>) { bubble = null; modal = Triple(title, body, actions) }
    fun pop(anchor: Rect, actions: List<Action>) { modal = null; bubble = BubbleSpec(anchor, actions) }
    /**
     * Folding leaves quick-view mode, then toggles the key in the collapsed set.
     */
    fun fold(key: String) { solo = null
        collapsed = if (collapsed.contains(key)) collapsed - key else collapsed + key }
    /**
     * solo must be set after go, because go clears solo; the key is unpadded "y-m", matching the
     * collapsed keys.
     */
    fun jumpToMonth(y: Int, m: Int) { logYear = y; collapsed = emptySet(); go(Tab.LOG); solo = "$y-$m" }
    /**
     * go leaves collapsed, the sheets, accent and log filters untouched.
     */
    fun go(t: Tab) { tab = t; sourceDetail = null; bubble = null; modal = null; yearPop = null; solo = null }
}
