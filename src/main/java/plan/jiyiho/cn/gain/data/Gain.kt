package plan.jiyiho.cn.gain.data

/** 收益记录 */
data class Gain(
    val id: String,
    val sourceId: String,
    val type: String,
    val amount: Double,
    val date: String,
    val status: String,        // pending 待入账 | received 已入账
    val expectedDate: String = "",
    val note: String = "",
    /** 0 表示未填 */
    val gross: Double = 0.0,
    val createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis(),
) { val pending get() = status == STATUS_PENDING }
