/*
 * Drives the app's cloud sync and update check against the stub server that Fresh starts, both
 * through the Compose UI and through direct calls on Cloud and Update. The file-level helpers talk
 * to that server the way Cloud does. blob fetches the stored encrypted copy for a key's
 * fingerprint, ids opens it with Cloud.unpack and lists the record ids, and post sends a raw
 * request as another device would. CloudTest orders its rules so that Fresh resets the stub, the
 * manifest and the singletons before MainActivity starts. CloudRulesTest checks key normalisation,
 * error texts, probe results and the daily update check without the UI.
 */
package plan.jiyiho.cn.gain

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import plan.jiyiho.cn.gain.data.Cloud
import plan.jiyiho.cn.gain.data.Gain
import plan.jiyiho.cn.gain.data.Source
import plan.jiyiho.cn.gain.data.Store
import plan.jiyiho.cn.gain.data.Update

/** What the stand-in holds for key k: its newest blob, or null. The server's state lasts the JVM, so every test uses fresh keys. */
private fun blob(k: String) = (URL("${Cloud.API}?a=get&h=${Cloud.fingerprint(k)}").openConnection() as HttpURLConnection)
    .run { if (responseCode == 200) JSONObject(inputStream.reader().readText()).getString("b64") else null }

/**
 * Opens the newest blob for k with k itself and returns the set of ids in its records array. The
 * !! throws a NullPointerException when the server holds nothing for k, so call it only after a
 * push.
 */
private fun ids(k: String) = JSONObject(Cloud.unpack(blob(k)!!, k)).getJSONArray("records").let { a -> List(a.length()) { a.getJSONObject(it).getString("id") }.toSet() }

/** Another device's call to the stand-in, as Cloud makes it. */
private fun post(a: String, body: JSONObject) = (URL("${Cloud.API}?a=$a").openConnection() as HttpURLConnection)
    .run { doOutput = true; outputStream.use { it.write(body.toString().toByteArray()) }; responseCode }

/**
 * The opt-in covers waitUntilAtLeastOneExists, which shows relies on.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CloudTest {
    /**
     * Order 0 makes Fresh's before run first, so the stub is up and Store and Cloud are set to not
     * ready and off before MainActivity reads them.
     */
    @get:Rule(order = 0) val fresh = Fresh()
    /**
     * Launches MainActivity after Fresh, and its start-up runs the update check whose result
     * updateCheck expects.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches only a clickable, enabled node with text t, so a disabled button fails the lookup
     * instead of being clicked. performScrollTo can throw when there is no scrollable ancestor;
     * runCatching ignores that, and the click and waitForIdle still happen.
     */
    private fun tap(t: String) = rule.onNode(hasText(t) and hasClickAction() and isEnabled()).run { runCatching { performScrollTo() }; performClick(); rule.waitForIdle() }
    /**
     * Replaces the text of the only editable node; onNode fails when the screen has zero or
     * several text fields.
     */
    private fun type(s: String) = rule.onNode(hasSetTextAction()).performTextReplacement(s)
    /**
     * Waits up to 15 s for a node with text t, because many results only appear after network
     * calls finish off the main thread.
     */
    private fun shows(t: String) = rule.waitUntilAtLeastOneExists(hasText(t), 15_000)
    /**
     * Builds a received 工资 gain of 100 for source s1 whose day of month is the id's last
     * character. g1 gives day 1 and g3 gives day 3, so ids must end in a digit 1 to 9.
     */
    private fun gain(id: String) = Gain(id, "s1", "工资", 100.0, "2025-03-0${id.last()}", "received")
    /** Lets Cloud's timers (2 s debounce) and its pushes on the main thread run; waits until cond. */
    private fun waitMain(cond: () -> Boolean) = rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); cond() }
    /**
     * Sends a back press through the activity's dispatcher on the UI thread, then waits for the UI
     * to settle before the next step.
     */
    private fun back() { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }

    /**
     * Follows one key through its life: created and copied, pushed on each change, re-sent after a
     * failed push, restored on a wiped install, its backup deleted and the key revoked, and
     * finally refused when typed as an own key. The steps share the stub's stored blobs and
     * Cloud's state, so their order matters.
     */
    @Test fun cloudBackup() {
        // Seeds the source and g1 on the main thread before sync is on, so the first push already
        // contains g1.
        rule.runOnIdle { Store.addSource(Source("s1", "公司", "工作", listOf("工资"))); Store.add(gain("g1")) }
        tap("设置"); tap("我已有云端密钥"); tap("新建一把密钥")
        // 复制 puts the new key on the system clipboard, and the test reads it from there.
        tap("复制")
        val key = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // New keys have 22 characters in groups of five, five, five, five and two. The alphabet
        // leaves out I, L, O, 0 and 1.
        assertTrue(key, Regex("([A-HJKMNP-Z2-9]{5}-){4}[A-HJKMNP-Z2-9]{2}").matches(key))
        rule.onNodeWithText(key).assertExists()
        tap("我已收好了")
        shows("云端同步已开启 · 密钥记得收好")
        // Confirming the key turns sync on and pushes at once; the stored blob opens with the key
        // and holds g1.
        assertEquals(setOf("g1"), ids(key))
        back()

        // A change goes up 2 s after it, not before.
        val first = blob(key)
        rule.runOnIdle { Store.add(gain("g2")) }
        ShadowLooper.idleMainLooper(1, SECONDS)
        // After 1 s of idled main-looper time the debounce has not fired, so the server still
        // holds the first blob.
        assertEquals(first, blob(key))
        ShadowLooper.idleMainLooper(1, SECONDS)
        // The second second makes the push due, and waitMain keeps idling the looper until the
        // upload has replaced the blob.
        waitMain { blob(key) != first }
        assertEquals(setOf("g1", "g2"), ids(key))

        // With the server down the push fails and stays owed; coming back to the app sends it.
        Fresh.stopStub()
        rule.runOnIdle { Store.add(gain("g3")) }
        // Idling 2 s fires the debounce for g3, and the push starts against the stopped server
        // with Cloud.busy set while it is in flight.
        ShadowLooper.idleMainLooper(2, SECONDS)
        assertTrue(Cloud.busy)
        waitMain { !Cloud.busy }
        // Once the failed request ends, busy clears but dirty stays set, because the change is
        // still owed.
        assertTrue(Cloud.dirty)
        Fresh.startStub() // back, empty
        // The restarted stub has lost every blob, so nothing is stored for the key until the owed
        // push is retried.
        assertNull(blob(key))
        // Moving the activity to STARTED and back to RESUMED acts as a return to the app, which
        // sends the owed push without any new change.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitMain { !Cloud.dirty }
        // The retried push carries all local gains, so all three ids appear on the emptied server.
        assertEquals(setOf("g1", "g2", "g3"), ids(key))

        // A new install: a wrong key says so, the key typed in lower case without dashes brings everything back.
        rule.runOnIdle { Cloud.forget(); Store.wipe() }
        tap("我已有云端密钥"); tap("我已经有密钥")
        // A freshly generated key has no blob on the server, so the check reports that no backup
        // exists for it.
        type(Cloud.gen()); tap("验证并恢复")
        shows("这个云端密钥在云上还没有备份")
        // Lower case without dashes is accepted because the key is normalised first, as
        // keysAreNormalisedAndWeakOnesKnown checks.
        type(key.replace("-", "").lowercase()); tap("验证并恢复")
        // The preview shows the cloud copy's 3 gains and 1 source beside the local 0 gains and 0
        // sources before anything is replaced.
        shows("3 笔"); shows("1 个"); shows("0 笔 · 0 个来源")
        tap("整库覆盖本机")
        shows("已从云端恢复 · 3 笔")
        assertEquals(setOf("g1", "g2", "g3"), Store.gains.map { it.id }.toSet())
        // After the restore, Cloud holds the normalised form of the typed key, which equals the
        // dashed original.
        assertEquals(key, Cloud.code())

        // Deleting the cloud backup with sync turned off leaves it off.
        rule.runOnIdle { Cloud.turnOff() }
        tap("设置"); tap("删除云端备份"); tap("删除")
        shows("云端备份已删除 · 密钥仍保留")
        // After the delete the server returns nothing for the key's fingerprint, while the key
        // stays bound on the device.
        assertNull(blob(key))
        assertFalse(Cloud.on); shows("已关闭")
        // Revoking marks the key revoked on the server and forgets it locally, so Cloud.bound
        // turns false.
        tap("注销这把密钥"); tap("确认注销")
        shows("云端已注销，本机已忘记这把密钥")
        assertFalse(Cloud.bound)

        // Another install takes an own key: 7 characters are refused, a weak one asks first, the revoked one is turned away.
        val own = Cloud.gen().take(8)
        tap("我已有云端密钥"); tap("我自己定一把")
        type(own.take(7)); tap("用这把")
        shows("太短了，至少 8 位。")
        type(own); shows("能用，但偏短——越长越安全。"); tap("用这把")
        // 换一个 backs out of the weak key, leaving no key bound.
        shows("这把密钥偏弱"); tap("换一个")
        assertFalse(Cloud.bound)
        // The original key was revoked above, so the server turns it away and nothing is bound.
        type(key); tap("用这把")
        shows("这把云端密钥已在别的设备注销，已停止同步")
        assertFalse(Cloud.bound)
    }

    /**
     * Uses the manifest Fresh loaded from stubs/app.json, which the app read at start. Hiding the
     * download card is tied to the manifest's code. A manual check of the same code keeps the card
     * hidden and a higher code shows it again. An older code reports the current version, and an
     * empty manifest surfaces the 503.
     */
    @Test fun updateCheck() {
        // The check at start read the stand-in's manifest: code 2 beats this build's 1.
        shows("下载 v1.1.0"); tap("下载 v1.1.0")
        // Robolectric records the started activity instead of opening it, so the download is
        // checked as a view intent on the manifest's url.
        shadowOf(rule.activity).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://app.example/Gain/Gain-1.1.0.apk", it.dataString)
        }
        tap("隐藏到下一版")
        rule.onNodeWithText("下载 v1.1.0").assertDoesNotExist()
        tap("设置"); tap("检查更新")
        shows("新版本 v1.1.0 可以下载了")
        tap("概览")
        // The manual check reports v1.1.0 yet leaves the card hidden, since its code is the one
        // hidden.
        rule.onNodeWithText("下载 v1.1.0").assertDoesNotExist()
        // Hidden for that code only.
        Fresh.setManifest("{\"version\":\"1.2.0\",\"code\":3,\"url\":\"https://app.example/g.apk\"}")
        // Code 3 is not covered by the hide, so the overview card returns with the new version.
        tap("设置"); tap("检查更新"); tap("概览")
        shows("下载 v1.2.0")
        tap("设置")
        // Code 1 is not newer than this build, so the check reports that the app is current.
        Fresh.setManifest("{\"version\":\"1.0.0\",\"code\":1}")
        tap("检查更新"); shows("已是最新版 v1.0.0")
        // An empty manifest makes the stub answer 503, and the check puts that status in its
        // message.
        Fresh.setManifest("")
        tap("检查更新"); shows("服务器没给出版本信息（503）")
    }
}

/**
 * These tests call Cloud and Update directly without launching the activity, but Fresh still makes
 * sure the stub is running.
 */
@RunWith(RobolectricTestRunner::class)
class CloudRulesTest {
    @get:Rule val fresh = Fresh()

    @Test fun keysAreNormalisedAndWeakOnesKnown() {
        // norm drops spaces, dashes and underscores, upper-cases the rest and groups it in fives.
        // A 24-character input is cut to its first 22 and grouped, while 21 characters come back
        // joined without dashes.
        assertEquals("ABCDE-FGHJK-MNPQR-STUVW-XY", Cloud.norm(" abcde fghjk-mnpqr_stuvw xy"))
        assertEquals("ABCDE-FGHJK-MNPQR-STUVW-XY", Cloud.norm("abcdefghjkmnpqrstuvwxyz9"))
        assertEquals("ABCDEFGHJKMNPQRSTUVWX", Cloud.norm("abcde-fghjk-mnpqr-stuvw-x"))
        // weak holds for an 11-character key and not for a 12-character one of the same kind.
        assertTrue(Cloud.weak("Abcdefghijk"))
        assertFalse(Cloud.weak("Abcdefghijkl"))
    }

    @Test fun serverRepliesReachTheUserAsMessages() {
        // errText maps a status and the server's error word to a message. A 500 status or the word
        // db gives the database message whatever the other part is. 429, 413 and 410 each get
        // their own text, and an unknown word is shown in brackets. An unknown status without a
        // word shows its code, and status 0 gives the bare message.
        assertEquals("服务器连不上数据库，不是你的问题", Cloud.errText(500, "rate"))
        assertEquals("服务器连不上数据库，不是你的问题", Cloud.errText(400, "db"))
        assertEquals("服务器没配好数据库账号", Cloud.errText(400, "config-missing"))
        assertEquals("传得太频繁，过一分钟再试", Cloud.errText(429, ""))
        assertEquals("这份数据超过 1MB，传不上去", Cloud.errText(413, "too-large"))
        assertEquals("这把密钥已注销，请新建一把", Cloud.errText(410, "revoked"))
        assertEquals("云端返回异常（odd）", Cloud.errText(400, "odd"))
        assertEquals("云端响应异常（HTTP 502）", Cloud.errText(502, ""))
        assertEquals("云端响应异常", Cloud.errText(0, ""))
    }

    /**
     * Writes one bad copy after another under k's fingerprint, each replacing the last, and checks
     * the message probe gives for each. The cases are: nothing stored, sealed with another key,
     * not JSON, another app, a newer schema, no usable records, revoked, and an unreachable
     * server.
     */
    @Test fun probeSaysWhatIsWrongWithTheCloudCopy() {
        val k = Cloud.gen()
        // probe suspends and returns a pair; only its message part is compared.
        fun probe() = runBlocking { Cloud.probe(k) }.second
        // Stores json sealed with the key with, by default k, under k's fingerprint, as another
        // device's push would.
        fun put(json: String, with: String = k) = post("put", JSONObject().put("h", Cloud.fingerprint(k)).put("b64", Cloud.pack(json, with)))
        assertEquals("这个云端密钥在云上还没有备份", probe())
        // Sealed with a different generated key, the copy cannot be opened with k.
        put("{\"app\":\"Gain\"}", Cloud.gen()); assertEquals("这把钥匙解不开，请再核对云端密钥", probe())
        put("["); assertEquals("云端那份读不出来", probe())
        put("{\"app\":\"Other\"}"); assertEquals("云端那份不是 Gain 的备份", probe())
        // A schema of 4 is reported as coming from a newer version.
        put("{\"app\":\"Gain\",\"schema\":4}"); assertEquals("那份备份来自更新的版本，先升级本机", probe())
        // A record whose source is missing is dropped, which leaves nothing.
        put("{\"app\":\"Gain\",\"records\":[{\"id\":\"x\",\"sourceId\":\"gone\",\"date\":\"2025-01-01\",\"amount\":5}]}")
        assertEquals("云端那份是空的", probe())
        // The raw del call with revoke set makes the next probe report the key as revoked.
        post("del", JSONObject().put("h", Cloud.fingerprint(k)).put("revoke", 1))
        assertEquals("这把密钥已注销，请新建一把", probe())
        // With the stub process gone the connection fails, which probe reports as a network
        // problem.
        Fresh.stopStub()
        assertEquals("网络不通，稍后再试", probe())
    }

    @Test fun theUpdateCheckRunsOncePerDayAndReadsOnlyAManifest() {
        // Update needs a context before its checks; here it gets the application, since no
        // activity is launched.
        Update.init(ApplicationProvider.getApplicationContext())
        runBlocking { Update.autoCheck() }
        assertEquals("1.1.0", Update.latest)
        // autoCheck's second call ignores the newer manifest and keeps 1.1.0, because it already
        // ran that day.
        Fresh.setManifest("{\"version\":\"1.2.0\",\"code\":3}")
        runBlocking { Update.autoCheck() }
        assertEquals("1.1.0", Update.latest)
        // check fetches regardless of the daily limit. An HTML manifest cannot be read, and after
        // that failure the download card is not visible.
        Fresh.setManifest("<html>")
        assertEquals("版本信息读不出来，稍后再试", runBlocking { Update.check() })
        assertFalse(Update.cardVisible())
    }
}
