package plan.jiyiho.cn.gain

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import plan.jiyiho.cn.gain.data.Cloud
import plan.jiyiho.cn.gain.data.Store
import plan.jiyiho.cn.gain.data.Update
import plan.jiyiho.cn.gain.ui.Nav
import plan.jiyiho.cn.gain.ui.theme.GainTheme

class MainActivity : ComponentActivity() {
    private val nav = Nav()

    // 同步用 scope：Activity 销毁时不取消
    private val cloudScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All three singletons are set up before autoCheck is launched and before content is
        // composed, so both find them ready.
        Store.init(applicationContext)
        Cloud.init(applicationContext, cloudScope)
        Update.init(applicationContext)
        // Runs on cloudScope rather than the Activity's lifecycle, so it is not cancelled with the
        // Activity.
        cloudScope.launch { Update.autoCheck() }
        setContent {
            GainTheme(accent = nav.accent) { AppShell(nav) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, including the first one right after onCreate.
        Cloud.retryIfDirty()
    }
}
