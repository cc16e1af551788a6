/*
 * Enum of accent colors, each carrying a primary ARGB, a translucent soft variant and a label.
 */
package plan.jiyiho.cn.gain.ui.theme

/** 主题强调色：argb 用作 primary，soft 为同色淡化版。 */
enum class AccentTheme(val argb: Long, val soft: Long, val label: String) {
    RED(0xFFC43D24, 0x1AC43D24, "入朱，默认"),
    TEAL(0xFF0F7A6B, 0x1A0F7A6B, "沉青"),
    PLAN(0xFFFF8A3D, 0x1FFF8A3D, "序橙，仅够 ≥24px 大字，小标签必须退回墨灰"),
}
