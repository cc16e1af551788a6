/*
 * Runs the app as one activity whose UI is AppShell, driven by a single Nav object that screens,
 * sheets and callback classes read and write. onCreate initializes Store, Cloud and Update before
 * setContent, so composition can already query them. AppShell lays out the animated screen area
 * above the bottom bar, then emits the sheets, year popover, modal, row bubble and toast after it
 * so they draw over it. Each overlay copies the last non-null Nav value into remembered state, so
 * its exit animation still has content after Nav clears the field.
 */
package plan.jiyiho.cn.gain

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import plan.jiyiho.cn.gain.data.Cloud
import plan.jiyiho.cn.gain.data.Store
import plan.jiyiho.cn.gain.data.Update
import plan.jiyiho.cn.gain.ui.Nav
import plan.jiyiho.cn.gain.ui.theme.GainTheme
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.delay
import plan.jiyiho.cn.gain.ui.AddSheet
import plan.jiyiho.cn.gain.ui.CloudSheet
import plan.jiyiho.cn.gain.ui.GainIcon
import plan.jiyiho.cn.gain.ui.FrostedModal
import plan.jiyiho.cn.gain.ui.LogScreen
import plan.jiyiho.cn.gain.ui.Overview
import plan.jiyiho.cn.gain.ui.Popover
import plan.jiyiho.cn.gain.ui.RowBubble
import plan.jiyiho.cn.gain.ui.SettingsScreen
import plan.jiyiho.cn.gain.ui.SourceDetail
import plan.jiyiho.cn.gain.ui.SourceSheet
import plan.jiyiho.cn.gain.ui.SourcesScreen
import plan.jiyiho.cn.gain.ui.StatsScreen
import plan.jiyiho.cn.gain.ui.Tab
import plan.jiyiho.cn.gain.ui.ToastBar
import plan.jiyiho.cn.gain.ui.theme.Ease.drawer as easeDrawer
import plan.jiyiho.cn.gain.ui.theme.Ease.out as easeOut
import plan.jiyiho.cn.gain.ui.theme.Ease.spring as easeSpring
import plan.jiyiho.cn.gain.ui.pressTint
import plan.jiyiho.cn.gain.ui.pressable
import plan.jiyiho.cn.gain.ui.rememberReducedMotion
import plan.jiyiho.cn.gain.ui.theme.Canvas
import plan.jiyiho.cn.gain.ui.theme.Ink
import plan.jiyiho.cn.gain.ui.theme.Layout

class MainActivity : ComponentActivity() {
    /**
     * Each activity instance builds its own Nav, so a recreated activity starts from fresh
     * navigation state.
     */
    private val nav = Nav()

    // 同步用 scope：Activity 销毁时不取消
    private val cloudScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Store is initialized before setContent because composition reads it, e.g. PopoverHost
        // calls Store.years().
        Store.init(applicationContext)
        Cloud.init(applicationContext, cloudScope)
        Update.init(applicationContext)
        // cloudScope uses Dispatchers.Main.immediate, so the check starts on the main thread right
        // away until its first suspension.
        cloudScope.launch { Update.autoCheck() }
        setContent {
            GainTheme(theme = nav.accent) { AppShell(nav) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including right after onCreate.
        Cloud.retryIfDirty()
    }
}

@Composable
fun AppShell(nav: Nav) {
    // With reduced motion the slide offset is 0, so screen changes only fade.
    val reduced = rememberReducedMotion()
    val dens = LocalDensity.current
    Box(
        Modifier.fillMaxSize().background(Canvas.base)
    ) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f)) {
                // Direction comes from comparing screenKey values: Log (1) to Stats (3) is
                // forward, dir 1, so the new screen enters from +6dp while the old one slides
                // toward -6dp over 160 ms. Opening or closing source detail (key 100) uses 22dp,
                // 260 ms, the drawer easing and a fade-in from 0.7 alpha; closing it gives target
                // below 100, so dir is -1. The outgoing fade is always 120 ms.
                AnimatedContent(
                    targetState = screenKey(nav),
                    transitionSpec = {
                        val forward = targetState >= initialState
                        val drawer = targetState == 100 || initialState == 100
                        val off = if (reduced) 0 else with(dens) { (if (drawer) 22.dp else 6.dp).toPx().toInt() }
                        val dur = if (drawer) 260 else 160
                        val ease = if (drawer) easeDrawer else easeOut
                        val dir = if (forward) 1 else -1
                        (fadeIn(tween(dur, easing = ease), if (drawer) 0.7f else 1f) +
                            slideInHorizontally(tween(dur, easing = ease)) { off * dir }) togetherWith
                            (fadeOut(tween(120, easing = easeOut)) +
                                slideOutHorizontally(tween(dur, easing = ease)) { -off * dir })
                    },
                    label = "screen"
                ) { key ->
                    ScreenOf(nav, key)
                }
            }
            BottomBar(nav)
        }
    }

    // 临时浮层
    AddSheet(nav, nav.addSheet, onDismiss = { nav.addSheet = false })
    SourceSheet(nav, nav.sourceSheet, onDismiss = { nav.sourceSheet = false })
    CloudSheet(nav, nav.cloudSheet, onDismiss = { nav.cloudSheet = false })
    // 注册云端回调
    LaunchedEffect(Unit) { Cloud.setSink(SayAction(nav)) }
    // 保留最后一个锚点，使退场动画停在原位。
    var yearAnchor by remember { mutableStateOf(nav.yearPop) }
    // remember runs its initializer once, so this assignment is what moves yearAnchor to a newly
    // opened popover's rect; a null yearPop leaves the old rect in place.
    nav.yearPop?.let { yearAnchor = it }
    PopoverHost(nav, yearAnchor, nav.yearPop != null)
    // nav.modal is a triple of type name, title and lines, latched the same way; the empty
    // fallbacks below apply only before any modal has opened.
    var modalData by remember { mutableStateOf(nav.modal) }
    nav.modal?.let { modalData = it }
    FrostedModal(
        open = nav.modal != null,
        typeName = modalData?.first ?: "",
        title = modalData?.second ?: "",
        lines = modalData?.third ?: emptyList(),
        onDismiss = { nav.modal = null }
    )
    var shown by remember { mutableStateOf(nav.bubble) }
    // shown keeps the last bubble, so both the exit scale origin and the RowBubble content outlive
    // nav.bubble becoming null.
    nav.bubble?.let { shown = it }
    // 气泡从锚点一侧缩放出现。
    AnimatedVisibility(
        visible = nav.bubble != null,
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(tween(110, easing = easeOut)) + scaleIn(
            tween(200, easing = easeSpring),
            initialScale = 0.95f,
            transformOrigin = originFor(shown?.anchor)
        ),
        exit = fadeOut(tween(100, easing = easeOut)) + scaleOut(
            tween(140, easing = easeOut),
            targetScale = 0.95f,
            transformOrigin = originFor(shown?.anchor)
        )
    ) {
        shown?.let { RowBubble(it.anchor, it.actions, Color(nav.accent.argb), onDismiss = { nav.bubble = null }) }
    }
    var toastMsg by remember { mutableStateOf(nav.toast) }
    // A toast is a message plus an optional action; latching it lets ToastBar fade out still
    // showing the old text.
    nav.toast?.let { toastMsg = it }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        val m = toastMsg
        ToastBar(m?.first ?: "", m?.second, visible = nav.toast != null)
        // toast 定时自动消失；带操作的停留更久。
        LaunchedEffect(nav.toast) {
            // The effect is keyed on nav.toast, so a new toast cancels the running delay and gets
            // its own full 2.4 s or 4.2 s.
            val toast = nav.toast
            if (toast != null) {
                delay(if (toast.second != null) 4200L else 2400L)
                nav.toast = null
            }
        }
    }
    // 返回键关闭新增/来源/云端面板、弹窗、气泡与年份选择。
    val anyOverlay = nav.addSheet || nav.sourceSheet || nav.cloudSheet || nav.modal != null || nav.bubble != null || nav.yearPop != null
    // Enabled only while something is open, so otherwise back gets default handling; one press
    // closes every overlay, not just the topmost. An open source detail is not counted.
    BackHandler(enabled = anyOverlay) {
        nav.addSheet = false
        nav.sourceSheet = false
        nav.cloudSheet = false
        nav.modal = null
        nav.bubble = null
        nav.yearPop = null
    }
}

/** 当前页面的动画键：来源详情为 100，其余按标签顺序。 */
private fun screenKey(nav: Nav): Int = when {
    // sourceDetail is checked first, so it overrides the tab; tab keys rise in bar order so the
    // transition's comparison yields slide direction, and any other tab maps to 4, which ScreenOf
    // shows as Settings.
    nav.sourceDetail != null -> 100
    nav.tab == Tab.OVERVIEW -> 0
    nav.tab == Tab.LOG -> 1
    nav.tab == Tab.SOURCES -> 2
    nav.tab == Tab.STATS -> 3
    else -> 4
}

@Composable
private fun ScreenOf(nav: Nav, key: Int) {
    // Keys must match screenKey; 0 and unknown keys show Overview, and 100 renders nothing once
    // sourceDetail is null.
    when (key) {
        1 -> LogScreen(nav)
        2 -> SourcesScreen(nav)
        3 -> StatsScreen(nav)
        4 -> SettingsScreen(nav)
        100 -> nav.sourceDetail?.let { SourceDetail(nav, it) }
        else -> Overview(nav)
    }
}

/** 年份选择 popover。 */
@Composable
private fun PopoverHost(nav: Nav, anchor: Rect?, visible: Boolean) {
    // 没有锚点时不显示。
    if (anchor == null) return
    // Because the caller latches the anchor, the early return only applies before the first
    // popover; afterwards visible alone drives the fade.
    AnimatedVisibility(
        visible,
        enter = fadeIn(tween(100, easing = easeOut)),
        exit = fadeOut(tween(90, easing = easeOut))
    ) {
        // Years are shown and matched as strings; SetLogYearAction parses the choice back to an
        // Int.
        Popover(
            anchor = anchor,
            accessibilityUnit = "选择年份",
            accessibilityValueLabel = "只看这一年的所得",
            options = Store.years().map { "$it" },
            selected = nav.logYear.toString(),
            onSelect = SetLogYearAction(nav),
            onDismiss = { nav.yearPop = null }
        )
    }
}

/** 锚点靠上时从顶部缩放，否则从底部。 */
private fun originFor(anchor: Rect?): TransformOrigin {
    // No anchor counts as top 1000, so scaling grows from the bottom edge; an anchor with top 300
    // is under the 900 threshold and grows from the top. The threshold is not scaled by density.
    val below = (anchor?.top ?: 1000f) < 900f
    return TransformOrigin(0.5f, if (below) 0f else 1f)
}

@Composable
private fun BottomBar(nav: Nav) {
    // Only the overview and log cells use dim, so while source detail is open those two never look
    // selected; sources and stats still can.
    val dim = nav.sourceDetail != null

    Row(
        Modifier
            .fillMaxWidth()
            .height(Layout.tabBarHeight)
            .background(Color(0xE8FFFFFF))
            .drawBehind {
                drawRect(
                    Ink.black93,
                    topLeft = Offset.Zero,
                    size = Size(size.width, 1.dp.toPx())
                )
            }
    ) {
        TabCell("overview", "概览", nav.tab == Tab.OVERVIEW && !dim) {
            nav.go(Tab.OVERVIEW)
        }
        TabCell("log", "记录", nav.tab == Tab.LOG && !dim) {
            nav.go(Tab.LOG)
        }
        // 中央「记一笔」按钮，直接打开新增。
        Column(
            Modifier.weight(1f).fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // offset lifts the disc by fabOverhang without moving its layout slot; pressable sits
            // before both backgrounds so the whole disc scales to 0.92; the Canvas.base fill, 6dp
            // padding and dark inner fill leave a background-colored ring around the button.
            Box(
                Modifier
                    .size(Layout.fabDisc)
                    .offset(y = -Layout.fabOverhang)
                    .pressable(onClick = { nav.openAdd(null) }, scale = 0.92f)
                    .background(Canvas.base, CircleShape)
                    .padding(6.dp)
                    .background(Ink.black92, CircleShape),
                Alignment.Center
            ) {
                GainIcon("plus", Color.White, size = 24.dp)
            }
            // Pulls the label up under the raised disc, since the disc's offset leaves its
            // original space in the column.
            Text(
                "记一笔", color = Ink.black38, fontSize = 11.sp,
                modifier = Modifier.offset(y = (-17).dp)
            )
        }
        TabCell("sources", "来源", nav.tab == Tab.SOURCES) {
            nav.go(Tab.SOURCES)
        }
        TabCell("stats", "统计", nav.tab == Tab.STATS) {
            nav.go(Tab.STATS)
        }
    }
}

/** 底栏标签：选中时只改变颜色和字重。 */
@Composable
private fun RowScope.TabCell(icon: String, label: String, selected: Boolean, onClick: () -> Unit) {
    // weight(1f) gives the four cells and the central column an equal fifth of the bar width each.
    Column(
        Modifier
            .weight(1f)
            .fillMaxSize()
            .pressTint(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(13.dp))
        GainIcon(icon, color = if (selected) Ink.black92 else Ink.black38, size = 21.dp)
        Spacer(Modifier.height(4.dp))
        Text(label, color = if (selected) Ink.black92 else Ink.black38, fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            letterSpacing = 0.2.sp)
    }
}
