/*
 * Enter slide offset: ignores fullWidth and returns off * dir pixels.
 */
package plan.jiyiho.cn.gain

open class OffsetTimesDir(
    private val off: Int,
    private val dir: Int
) : (Int) -> Int {
    override fun invoke(fullWidth: Int): Int = off * dir
}
