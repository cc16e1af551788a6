/*
 * Quotes one CSV cell; for example, a"b becomes "a""b".
 */
package plan.jiyiho.cn.gain.ui

// 每个字段都整段用引号括起，内部的引号写成 ""
internal object CsvQuote : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = "\"${it.replace("\"", "\"\"")}\""
}
