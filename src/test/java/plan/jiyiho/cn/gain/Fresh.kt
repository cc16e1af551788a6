package plan.jiyiho.cn.gain

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.rules.ExternalResource
import plan.jiyiho.cn.gain.data.Cloud
import plan.jiyiho.cn.gain.data.Store

/**
 * Each test starts as a new install against the stand-in server from stubs/: the server runs once per
 * test JVM (the settings gain.api / gain.manifest point Cloud and Update at it), and the app's
 * singletons, which Robolectric keeps from test to test, are let to read their new database and prefs.
 */
class Fresh : ExternalResource() {
    public override fun before() {
        val pid = System.getProperty("stub.pid")?.toLong()
        if (pid == null || ProcessHandle.of(pid).map { it.isAlive }.orElse(false) == false) startStub()
        setManifest(File("stubs/app.json").readText())
        Store::class.java.getDeclaredMethod("setReady", Boolean::class.java).apply { isAccessible = true }.invoke(Store, false)
        Cloud::class.java.getDeclaredMethod("setOn", Boolean::class.java).apply { isAccessible = true }.invoke(Cloud, false)
    }

    companion object {
        /** Starts the stand-in, on the port it had before if it is started again (its data is then gone). */
        fun startStub() {
            val port = System.getProperty("gain.api")?.let { URL(it).port } ?: 0
            val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/StubServer.java", "$port")
                .redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            val lines = p.inputStream.bufferedReader()
            lines.readLine()
            repeat(2) { lines.readLine().split("=", limit = 2).let { (k, v) -> System.setProperty(k, v) } }
            System.setProperty("stub.pid", "${p.pid()}")
        }

        /** Takes the stand-in down, as a network failure; the next test (or startStub) brings it back. */
        fun stopStub() {
            ProcessHandle.of(System.getProperty("stub.pid").toLong()).ifPresent { it.destroy(); it.onExit().get() }
        }

        /** What the stand-in serves as the update manifest; an empty text makes it answer 503. */
        fun setManifest(json: String) {
            (URL(System.getProperty("gain.manifest")).openConnection() as HttpURLConnection).run {
                requestMethod = "PUT"; doOutput = true
                outputStream.use { it.write(json.toByteArray()) }
                responseCode; disconnect()
            }
        }
    }
}
