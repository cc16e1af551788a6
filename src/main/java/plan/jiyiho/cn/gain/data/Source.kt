package plan.jiyiho.cn.gain.data

/** 收益来源（业务） */
data class Source(
    val id: String,
    var name: String,
    var kind: String,
    var types: List<String>,      // 该业务可用的收益类型列表
    val createdAt: String = DateUtil.month(),
    var archived: Boolean = false,
)
