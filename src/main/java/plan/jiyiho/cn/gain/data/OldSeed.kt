/*
 * Checks whether stored sources and gains still match the built-in seed, comparing source id–name
 * pairs and gain ids.
 */
package plan.jiyiho.cn.gain.data

/**
 * 「原有」种子：6 个业务 + 29 条收益 id。
 * 库里的源全部与种子一致、且收益 id 全在种子之内时，才视为仍是原有数据。
 */
object OldSeed {
    val SOURCES = listOf(
        "s1" to "电子科技大学",
        "s2" to "招生工作",
        "s3" to "JiYiHo",
        "s4" to "番茄小说",
        "s5" to "兼职",
        "s6" to "其他",
    )

    /**
     * Yields g01 through g29, padded to two digits.
     */
    val GAIN_IDS = (1..29).map { "g" + it.toString().padStart(2, '0') }.toSet()

    fun needs(sources: List<Source>, gains: List<Gain>): Boolean {
        // No sources means not seed data; an empty gain list still passes.
        if (sources.isEmpty()) return false
        if (!sources.all { s -> SOURCES.any { it.first == s.id && it.second == s.name } }) return false
        return gains.all { it.id in GAIN_IDS }   // g00 及任何非种子 id 都不算
    }
}
