package plan.jiyiho.cn.gain.ui

/**
 * Shared stateless callback; invoking it does nothing at all.
 */
private object SectionTitleNoop : () -> Unit {
    override fun invoke() {
    }
}
