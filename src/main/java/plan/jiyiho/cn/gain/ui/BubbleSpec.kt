/*
 * Data holder pairing a Compose Rect named anchor with a list of Action values; equality compares
 * both.
 */
package plan.jiyiho.cn.gain.ui

import androidx.compose.ui.geometry.Rect

data class BubbleSpec(val anchor: Rect, val actions: List<Action>)
