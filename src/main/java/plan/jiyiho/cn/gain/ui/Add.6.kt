package plan.jiyiho.cn.gain.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.gain.data.Source
import plan.jiyiho.cn.gain.data.Store
import plan.jiyiho.cn.gain.ui.theme.Ink

// ---- 编辑来源弹层 ----
@Composable
fun SourceSheet(nav: Nav, visible: Boolean, onDismiss: () -> Unit) {
    val src = nav.sourceSheetId?.let { Store.source(it) }
    val seq = nav.srcSeq
    // These fields reset whenever the edited source or nav.srcSeq changes, so reopening the sheet
    // discards unsaved input.
    var name by remember(src, seq) { mutableStateOf(src?.name ?: "") }
    // New sources default to the second kind, or "接单" when fewer than two kinds exist.
    var kind by remember(src, seq) { mutableStateOf(src?.kind ?: Store.kinds.getOrElse(1) { "接单" }) }
    var types by remember(src, seq) { mutableStateOf(src?.types ?: emptyList()) }
    var kindMgr by remember(seq) { mutableStateOf(false) }   // 类型行「管理」模式
    var dlg by remember { mutableStateOf("") }               // "" | "kind" | "type"
    var target by remember { mutableStateOf("") }            // 空=新增；否则=被编辑对象原名
    Sheet(visible, if (src == null) "新来源" else "编辑来源", onDismiss) {
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(16.dp))
            FieldLabel("名称", "")
            Spacer(Modifier.height(8.dp))
            Underline(name, { name = it }, "如 豆瓣阅读")
            Spacer(Modifier.height(22.dp))
            // 类型 —— 行内「管理」开关，切换编辑/完成
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("类型", color = Ink.black55, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                Text(
                    if (kindMgr) "完成" else "管理",
                    modifier = Modifier
                        .clickable { kindMgr = !kindMgr }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    color = if (kindMgr) Ink.black92 else Ink.black38, fontSize = 12.sp,
                    fontWeight = if (kindMgr) FontWeight.Medium else FontWeight.Normal
                )
            }
            Spacer(Modifier.height(11.dp))
            // In manage mode nothing shows as selected, and a tap opens the rename dialog instead
            // of choosing.
            ChipGrid(Store.kinds, selected = if (kindMgr) null else kind,
                onTap = { k -> if (kindMgr) { target = k; dlg = "kind" } else { kind = k } },
                extraLabel = if (kindMgr) "添加" else null,
                onExtra = { target = ""; dlg = "kind" })
            Spacer(Modifier.height(22.dp))
            FieldLabel("子类型", "点一下可改名或删除")
            Spacer(Modifier.height(11.dp))
            ChipGrid(types, selected = null,
                onTap = { t -> target = t; dlg = "type" },
                extraLabel = "添加", onExtra = { target = ""; dlg = "type" })
            Spacer(Modifier.height(18.dp))
            Text("来源只用来分类；每笔默认只记「到手多少」，应发在记一笔时可选补。", color = Ink.black38, fontSize = 11.5.sp, lineHeight = 17.sp)
            Spacer(Modifier.height(24.dp))
        }
        SheetFoot(if (src == null) "建好" else "保存") {
            val n = name.trim()
            if (n.isEmpty()) return@SheetFoot
            // Sub-types are trimmed, blanks are dropped and duplicates are removed before storing.
            val clean = types.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            if (src == null) {
                // A new source leaves the page, while an edit only closes the sheet.
                Store.addSource(Source(newId(), n, kind, clean))
                nav.goBack()
            } else {
                Store.updateSource(src.copy(name = n, kind = kind, types = clean))
                onDismiss()
            }
        }
    }
    // 类型输入框（Dialog）
    if (dlg == "kind") InputDialog(if (target.isEmpty()) "新类型" else "重命名「$target」", target, "类型名称",
        canDelete = target.isNotEmpty() && Store.kinds.size > 1,
        onSave = { v -> if (v.isNotEmpty()) {
            if (target.isEmpty()) Store.addKind(v) else Store.renameKind(target, v)
            // The selection follows the rename, so the form never holds a kind name that is gone.
            if (kind == target) kind = v
        } },
        onDelete = {
            // 删除类型前先确认，并让用户选择把正在用它的来源改成哪个类型
            val others = Store.kinds.filter { it != target }
            nav.ask("删除类型「$target」", "有 ${Store.sources.count { it.kind == target }} 个来源正在用这个类型。",
                others.map { k ->
                    Action("改成「$k」") {
                        Store.removeKind(target, k)
                        // removeKind reassigns the stored sources to k; the unsaved form selection
                        // is reassigned here too.
                        if (kind == target) kind = k
                    }
                })
        },
        onDismiss = { dlg = "" })
    if (dlg == "type") InputDialog(if (target.isEmpty()) "新子类型" else "重命名「$target」", target, "子类型名称",
        canDelete = target.isNotEmpty() && types.size > 1,
        onSave = { v -> if (v.isNotEmpty()) {
            // A rename can land on a name already in the list, and distinct() merges the two. For
            // example, ["a","b"] with "a" renamed to "b" becomes ["b"].
            types = if (target.isEmpty()) (types + v).distinct() else types.map { if (it == target) v else it }.distinct()
        } },
        onDelete = {
            val old = target
            // 统计本来源下仍在用这个子类型的记录数
            val used = if (src != null) Store.gains.count { it.sourceId == src.id && it.type == old } else 0
            if (used == 0) {
                types = types.filter { it != old }
            } else {
                val rest = types.filter { it != old }
                nav.ask("删除子类型「$old」", "有 $used 笔记录用的是这个子类型。", listOf(
                    Action("改成「${rest.firstOrNull() ?: old}」") {
                        // The records move in the store at once, but the sub-type list itself only
                        // persists on save.
                        if (src != null) Store.moveType(src.id, old, rest.firstOrNull() ?: old)
                        types = rest
                    },
                    Action("只删选项") {
                        types = types.filter { it != old }
                        // This writes to the store at once, using the stored name and kind rather
                        // than the unsaved form values. Records keep the old sub-type.
                        if (src != null) Store.updateSource(src.copy(types = types))
                    }
                ))
            }
        },
        onDismiss = { dlg = "" })
}
