/*
 * Builds the app's Material 3 theme: GainTheme turns an AccentTheme into the primary color, maps
 * Canvas and Ink onto the other light-scheme roles, and hands that scheme with GainTypography to
 * MaterialTheme. GainTypography takes its sizes, weights and tracking from Type. Outside edit mode
 * it also paints the status bar with the canvas base color and asks for dark icons.
 */
package plan.jiyiho.cn.gain.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.core.view.WindowCompat

/**
 * Only six styles are set, and the other Typography slots keep Material defaults; labelSmall is
 * the only one that fixes a color.
 */
val GainTypography = Typography(
    displayLarge = TextStyle(
        fontSize = Type.hero, fontWeight = Type.heroWeight,
        letterSpacing = Type.heroTracking.em,
    ),
    headlineMedium = TextStyle(
        fontSize = Type.year, fontWeight = Type.heroWeight,
        letterSpacing = Type.heroTracking.em,
    ),
    titleLarge = TextStyle(
        fontSize = Type.title, fontWeight = FontWeight.SemiBold,
    ),
    bodyLarge = TextStyle(
        fontSize = Type.body, fontWeight = FontWeight.Medium,
    ),
    bodyMedium = TextStyle(
        fontSize = Type.label, fontWeight = FontWeight.Normal,
    ),
    labelSmall = TextStyle(
        fontSize = Type.micro, fontWeight = FontWeight.Normal,
        color = Ink.black38,
    ),
)

@Composable
fun GainTheme(
    theme: AccentTheme = AccentTheme.RED,
    content: @Composable () -> Unit,
) {
    // Roles not passed here keep their lightColorScheme defaults.
    val scheme = lightColorScheme(
        primary = Color(theme.argb),
        onPrimary = Color.White,
        // 墨阶 / canvas 映射
        background = Canvas.base,
        onBackground = Ink.black92,
        surface = Canvas.paper,
        onSurface = Ink.black92,
        surfaceVariant = Canvas.base,
        error = Canvas.danger,
        outline = Canvas.rule,
    )

    // 状态栏取画布底色，图标用深色
    val view = LocalView.current
    // Edit mode (layout preview) has no real Activity window, so the window changes are skipped
    // there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the window settings are applied
        // again whenever GainTheme recomposes.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = Canvas.base.toArgb()
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = true
        }
    }

    MaterialTheme(
        colorScheme = scheme,
        typography = GainTypography,
        content = content,
    )
}
