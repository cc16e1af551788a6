package plan.jiyiho.cn.gain.ui

/** Action that does nothing. */
object NoOpAction : () -> Unit {
    /**
     * Empty body, so repeated calls have no effect.
     */
    override fun invoke() {}
}
