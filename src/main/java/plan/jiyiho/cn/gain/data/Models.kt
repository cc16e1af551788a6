/*
 * Status values for Gain.status; Gain.pending compares against STATUS_PENDING.
 */
package plan.jiyiho.cn.gain.data

const val STATUS_PENDING = "pending"   // 待入账
const val STATUS_RECEIVED = "received"  // 已入账
