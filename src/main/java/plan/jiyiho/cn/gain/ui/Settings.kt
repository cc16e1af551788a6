package plan.jiyiho.cn.gain.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat
import plan.jiyiho.cn.gain.ui.theme.Ink

/**
 * If the package lookup throws, the row falls back to version 1.0.0 with code 0. A null
 * versionName becomes an empty string.
 */
private fun appVersion(ctx: Context): Ver {
    val info = runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0) }.getOrNull()
        ?: return Ver("1.0.0", 0)
    return Ver(info.versionName ?: "", PackageInfoCompat.getLongVersionCode(info))
}

/** 在浏览器里打开，并且绝不把主流程带进异常树 */
fun openInBrowser(ctx: Context, u: String, nav: Nav) {
    runCatching {
        // NEW_TASK lets this start from a context that is not an Activity. If no app can handle
        // the URI, the exception becomes a message instead of a crash.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure {
        nav.say("这台设备打不开浏览器，到 app.example/download 下载")
    }
}

@Composable
private fun SettingRow(
    text: String, trailing: String,
    danger: Boolean = false, enabled: Boolean = true, loading: Boolean = false,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().pressTint(enabled, onClick),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(15.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text,
                color = when {
                    // Disabled is checked first, so a disabled danger row is drawn grey, not red.
                    !enabled -> Ink.black16
                    danger -> Color(0xFFB3261E)
                    else -> Ink.black92
                },
                fontSize = 15.sp,
            )
            // The weighted spacer pushes the spinner and the trailing text to the right edge.
            Spacer(Modifier.weight(1f))
            // 加载时没有 %，只有一个安静的点——这是"在做事"说得出口的全部
            if (loading) {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier.size(14.dp), color = Ink.black38, strokeWidth = 1.6.dp,
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(
                trailing,
                color = when {
                    !enabled -> Ink.black16
                    danger -> Color(0xFFB3261E)
                    else -> Ink.black38
                },
                fontSize = 13.sp,
            )
        }
        Spacer(Modifier.height(15.dp))
    }
    // The divider sits outside the column, so it is not part of the pressable area.
    Rule()
}
