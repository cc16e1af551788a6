/*
 * Suspends the caller while Cloud.push runs with its flag set to true.
 */
package plan.jiyiho.cn.gain.ui

import plan.jiyiho.cn.gain.data.Cloud

class PushCloudAction {
    suspend operator fun invoke() {
        Cloud.push(true)
    }
}
