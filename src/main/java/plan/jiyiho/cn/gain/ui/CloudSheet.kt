/*
 * Runs the cloud-backup sheet as a small state machine keyed by a pane string ("menu", "in",
 * "set", "rev", "code"), which picks the body, the lead text and the footer button label. Each
 * piece of sheet state is remembered once and kept both as its MutableState object and as a
 * delegated var, so action helpers outside this function can change the same state the UI reads.
 * Every time the sheet becomes visible the state is cleared. If the sheet was opened from the
 * "pull" entry while already bound, it goes straight to checking the cloud; otherwise it shows the
 * menu. bindIt binds a key in a coroutine and reports the result through nav.say.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.gain.data.Cloud
import plan.jiyiho.cn.gain.data.Store
import plan.jiyiho.cn.gain.ui.theme.Canvas
import plan.jiyiho.cn.gain.ui.theme.Ink

@Composable
fun CloudSheet(nav: Nav, visible: Boolean, onDismiss: () -> Unit) {
    // Coroutines started here belong to the composition, not to the LaunchedEffect below, so a
    // change of its key does not cancel them.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    //"menu" | "in"（我已有密钥）| "set"（新定密钥）| "rev"（上云胜出，待确认）| "code"（一次性展示）
    val paneState = remember { mutableStateOf("menu") }; var pane by paneState
    // Rendered on the "code" pane and copied by the 复制 button; only GenerateKeyAction and
    // cloudSheetInit receive this state.
    val shownState = remember { mutableStateOf("") }; var shown by shownState  //新建时生成的密钥（一次性展示）
    val typedState = remember { mutableStateOf("") }; var typed by typedState //in/set 的输入
    val hintState = remember { mutableStateOf("") }; var hint by hintState
    val badHintState = remember { mutableStateOf(false) }; var badHint by badHintState
    // Read only by the "rev" pane; while it is null, that pane renders nothing.
    val snapState = remember { mutableStateOf<Cloud.Snapshot?>(null) }; var snap by snapState
    // While true, the progress row is shown and the footer go button is disabled.
    val busyState = remember { mutableStateOf(false) }; var busy by busyState

    //每次打开重置：从「拉取」入口进来且已绑定→直接拉并核对；否则进菜单。
    LaunchedEffect(visible) {
        if (!visible) return@LaunchedEffect
        // Clears leftovers from the last opening, so a previously shown key or cloud snapshot
        // cannot reappear.
        shown = ""; typed = ""; hint = ""; badHint = false; snap = null
        // Example: cloudEntry "pull" with Cloud.bound true goes to "in" with busy set; any other
        // entry, or an unbound state, falls back to "menu".
        if (nav.cloudEntry == "pull" && Cloud.bound) {
            pane = "in"
            busy = true
            // Launched in the composition scope rather than the effect's own coroutine, so the
            // check keeps running if visible flips before it ends.
            scope.launch {
                cloudSheetInit(onDismiss, nav, busyState, snapState, shownState, paneState)
            }
        } else pane = "menu"
    }

    Sheet(visible, "云端备份", onDismiss) {
        Column(Modifier.fillMaxWidth().weight(1f)) {
            Text(lead(pane), color = Ink.black55, fontSize = 13.sp, lineHeight = 23.sp)
            Spacer(Modifier.height(18.dp))
            //进行中：显示进度
            if (busy) {
                Row(Modifier.fillMaxWidth().padding(vertical = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.width(15.dp).height(15.dp), color = Ink.black38, strokeWidth = 1.7.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("正在和云端核对…", color = Ink.black38, fontSize = 13.sp)
                }
            }
            when (pane) {
                "menu" -> Column {
                    // Key generation is delegated to GenerateKeyAction, which receives only the
                    // shown-key and pane states.
                    MenuOpt("新建一把密钥", "让本机随机生成，最好抄", GenerateKeyAction(shownState, paneState))
                    // Clearing input and hint on every pane switch keeps text and errors from one
                    // pane out of the next.
                    MenuOpt("我自己定一把", "至少 8 位，区分大小写") {
                        typed = ""; hint = ""; badHint = false; pane = "set"
                    }
                    MenuOpt("我已经有密钥", "换设备时用它拉回来") { typed = ""; hint = ""; badHint = false; pane = "in" }
                }
                "in" -> Column {
                    // Any edit clears a previous error; this pane shows a fixed hint line instead
                    // of the hint state.
                    KeyInput(typed) { typed = it; hint = ""; badHint = false }
                    Spacer(Modifier.height(8.dp))
                    HintLine("先拿这把钥匙去云端试解，解开了才动本机。", false)
                }
                "set" -> Column {
                    // Edits here go through TypedChangedAction, which holds the typed, badHint and
                    // hint states that HintLine below displays.
                    KeyInput(typed, TypedChangedAction(typedState, badHintState, hintState))
                    Spacer(Modifier.height(8.dp))
                    HintLine(hint, badHint)
                }
                "code" -> Column {
                    Box(
                        Modifier.fillMaxWidth()
                            .background(Ink.black08, RoundedCornerShape(14.dp))
                            .padding(horizontal = 14.dp, vertical = 20.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            shown, color = Ink.black92, fontSize = 19.sp, fontWeight = FontWeight.Medium,
                            fontFamily = FontFamily.Monospace, letterSpacing = 1.2.sp, textAlign = TextAlign.Center,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Text("把它抄到安全的地方。丢了没有任何人能帮你找回。", color = Canvas.danger, fontSize = 11.sp, lineHeight = 19.sp)
                    Spacer(Modifier.height(14.dp))
                    // Copies the shown key exactly as displayed, then confirms with a short
                    // message.
                    Ghost("复制") { clipboard.setText(AnnotatedString(shown)); nav.say("已复制") }
                }
                "rev" -> snap?.let { s ->
                    Column {
                        Sum("云端记录", "${s.gains.size} 笔")
                        Sum("云端来源", "${s.sources.size} 个")
                        // An empty snapshot day is shown as 今天.
                        Sum("云上快照", s.day.ifEmpty { "今天" })
                        // Puts the local Store counts beside the cloud counts so the overwrite can
                        // be judged before confirming.
                        Sum("本机现在是", "${Store.gains.size} 笔 · ${Store.sources.size} 个来源")
                        Spacer(Modifier.height(10.dp))
                        Text("导入是整库覆盖：备份里没有的东西会在本机消失。", color = Ink.black38, fontSize = 11.sp, lineHeight = 19.sp)
                    }
                }
                else -> {}
            }
        }
        Foot(
            backLabel = if (pane == "menu") "取消" else "返回",
            goLabel = goLabel(pane),
            goEnabled = !busy && pane != "menu",
            onBack = BackAction(onDismiss, paneState, typedState, hintState, badHintState, snapState),
        ) {
            // A fresh CloudSheetPaneAction is built with the current state objects on each tap and
            // invoked at once.
            CloudSheetPaneAction(nav, scope, paneState, typedState, hintState, badHintState, busyState, snapState, shownState, onDismiss)()
        }
    }
}

/**
 * "menu" and any unknown pane string fall through to the general explanation.
 */
private fun lead(p: String) = when (p) {
    "in" -> "输入你在另一台设备上用过的那把云端密钥。"
    "rev" -> "云端这份和本机不一样，确认后再决定要不要覆盖。"
    "set" -> "自己定一把：区分大小写，至少 8 位，越长越保险。"
    "code" -> "把它抄到安全的地方。丢了没有任何人能帮你找回。"
    else -> "云端密钥是你数据的唯一钥匙——服务器也解不开它，我们无法帮你找回。抄好它，换设备时输入就能恢复。"
}

/**
 * The else label belongs to "menu", where the go button is never enabled.
 */
private fun goLabel(p: String) = when (p) {
    "in" -> "验证并恢复"
    "set" -> "用这把"
    "rev" -> "整库覆盖本机"
    "code" -> "我已收好了"
    else -> "下一步"
}

//菜单选项：大号主名 + 灰色副说明，无选中态（选了就换页）。整格可点（含上下间距）。
@Composable
private fun MenuOpt(k: String, sub: String, onClick: () -> Unit) {
    // The modifier sits on the whole column, so the spacers above and below the text are tappable
    // too.
    Column(Modifier.fillMaxWidth().pressTint(onClick = onClick)) {
        Spacer(Modifier.height(16.dp))
        Text(k, color = Ink.black92, fontSize = 15.sp)
        Text(sub, color = Ink.black38, fontSize = 11.sp, lineHeight = 19.sp)
        Spacer(Modifier.height(16.dp))
    }
    Rule()
}

//仅下沿细线的输入框，等宽字体；聚焦时细线加深，空时显示占位字
@Composable
private fun KeyInput(value: String, onChange: (String) -> Unit) {
    // Focus is tracked per input instance and only changes the underline colour.
    var focused by remember { mutableStateOf(false) }
    Box(
        Modifier.fillMaxWidth()
            .drawBehind {
                // drawBehind comes before padding, so size covers the padded box and the 1dp line
                // lies on its bottom edge.
                val h = 1.dp.toPx()
                drawRect(if (focused) Ink.black55 else Canvas.rule, Offset(0f, size.height - h), Size(size.width, h))
            }
            .padding(vertical = 12.dp),
    ) {
        BasicTextField(
            value = value, onValueChange = onChange, singleLine = true,
            textStyle = TextStyle(color = Ink.black92, fontSize = 17.sp, fontFamily = FontFamily.Monospace, letterSpacing = 0.6.sp),
            modifier = Modifier.fillMaxWidth().onFocusEvent { focused = it.isFocused },
            decorationBox = { inner ->
                Box {
                    // The placeholder is drawn under the inner field and only while the value is
                    // empty.
                    if (value.isEmpty()) Text("密钥", color = Ink.black16, fontSize = 17.sp)
                    inner()
                }
            },
        )
    }
}

//输入框下方的提示行，出错时标红
@Composable
private fun HintLine(t: String, bad: Boolean) {
    Text(t, color = if (bad) Canvas.danger else Ink.black38, fontSize = 11.sp, lineHeight = 19.sp)
}

/**
 * The weighted spacer pushes the value to the right edge, whatever the label's length.
 */
@Composable
private fun Sum(k: String, v: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(k, color = Ink.black55, fontSize = 13.sp)
        Spacer(Modifier.weight(1f))
        Text(v, color = Ink.black92, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun Ghost(label: String, onClick: () -> Unit) {
    // Outlined secondary button; its tap goes through pressable with a 0.98f argument.
    Box(
        Modifier.fillMaxWidth().height(44.dp)
            .border(1.dp, Canvas.rule, RoundedCornerShape(12.dp))
            .pressable(onClick, 0.98f),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = Ink.black75, fontSize = 13.sp) }
}

@Composable
private fun Foot(backLabel: String, goLabel: String, goEnabled: Boolean, onBack: () -> Unit, onGo: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Color.White)
            //顶部分隔线
            .drawBehind { drawRect(Canvas.rule, Offset.Zero, Size(size.width, 1.dp.toPx())) }
            .padding(horizontal = 24.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back control is always tappable, even while busy.
        Box(
            Modifier.height(50.dp).pressable(onBack),
            contentAlignment = Alignment.Center,
        ) { Text(backLabel, color = Ink.black55, fontSize = 15.sp) }
        Spacer(Modifier.width(14.dp))
        Box(
            Modifier.weight(1f).height(50.dp)
                .background(if (goEnabled) Ink.black92 else Ink.black16, RoundedCornerShape(14.dp))
                .then(if (goEnabled) Modifier.pressable(onGo) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            Text(goLabel, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
    }
}

//回到菜单并清空输入与核对结果
internal fun back(
    pane: MutableState<String>, typed: MutableState<String>, hint: MutableState<String>,
    badHint: MutableState<Boolean>, snap: MutableState<Cloud.Snapshot?>,
) {
    // Always returns to "menu", whichever pane it was on, and drops any fetched snapshot.
    pane.value = "menu"; typed.value = ""; hint.value = ""; badHint.value = false; snap.value = null
}

//绑定密钥，并按首次上传的结果提示
fun bindIt(c: String, nav: Nav, scope: CoroutineScope) {
    // Cloud.bind is called inside the coroutine, so the caller returns before binding finishes.
    scope.launch {
        Cloud.bind(c)
        //有上次上传时间才算传上去了
        if (Cloud.bound) nav.say(
            if (Cloud.lastAt.isNotEmpty()) "云端同步已开启 · 密钥记得收好" else "已绑定，但第一次没传上去 · 检查网络后再点一次同步",
        )
    }
}
