/*
 * Drives the Settings tab of MainActivity under Robolectric against a local OpenSSH server and
 * receiver processes. The tests cover SSH target checks, host-key trust, key generation and
 * import, service discovery, receiver pairing and saved transfer preferences. Each test gets a
 * freshly launched activity already on the Settings tab, closed again in stop. The companion's env
 * runs stubs/sshd/start.sh on first use and reads host, port, user and password from the env file
 * it leaves. A shared Receiver is started on first use and destroyed after the class. Helpers wrap
 * polling: await looks for text anywhere, awaitTag reads one tagged node.
 */
package com.garmetia.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garmetia.app.core.ConnectionProfile
import com.garmetia.app.core.SshTarget
import com.garmetia.app.host.AndroidKeyStoreHost
import java.io.File
import java.net.InetAddress
import kotlin.io.path.createTempDirectory
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SettingsTabTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun start() {
        AndroidKeyStoreHost.install()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Every test starts from the Settings tab.
        click("tab_settings")
    }

    @After fun stop() = scenario.close()

    @Test fun sshTargetIsRefusedWhenBlankAndVerifiedAgainstTheServer() {
        click("open_ssh_settings")
        // Testing with host and user still blank must stop at the validation message before
        // anything is filled.
        click("connection.test")
        await("请填写主机和用户名")
        fill()
        trustAndTest()
        // The success dialog names the remote folder under the server user's home directory.
        rule.onNodeWithText("保存到：/home/${env["SSHD_USER"]}/GarmeTia", substring = true).assertExists()
        rule.onNodeWithText("关闭").tap()
        await("目标已验证")
        awaitTag("target_status", "可连接")
    }

    @Test fun unknownHostIsAskedAgainUntilTrusted() {
        fill()
        click("connection.test")
        // The fingerprint text has a newline before SHA256:, so this check matches a substring
        // rather than the whole text.
        awaitTag("host_fingerprint", "\nSHA256:", exact = false)
        click("trust_cancel")
        // Cancelling dismisses the prompt, and the next test must ask again because nothing was
        // trusted.
        rule.onNodeWithTag("host_fingerprint").assertDoesNotExist()
        click("connection.test")
        awaitTag("host_fingerprint", "SHA256:", exact = false)
    }

    @Test fun appKeyIsCopiedAndRegeneratedOnlyAfterConfirming() {
        click("open_ssh_settings")
        rule.onNodeWithText("密钥登录").tap()
        click("connection.generate_key")
        await("密钥已生成并已自动选用")
        rule.onNodeWithText("关闭").tap()
        val first = text("key_fingerprint")
        assertTrue(first.startsWith("SHA256:"))
        click("copy_public_key")
        // The copied public key on the system clipboard must be in the ssh-rsa text form.
        val clip = context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertTrue(clip.startsWith("ssh-rsa "))
        click("regenerate_key")
        // Cancelling the regenerate prompt must leave the fingerprint as it was.
        rule.onNodeWithText("取消").tap()
        assertEquals(first, text("key_fingerprint"))
        click("regenerate_key")
        click("regenerate_confirm")
        // The new key may appear later, so the fingerprint is polled until it differs from the
        // first.
        rule.waitUntil(30_000) { text("key_fingerprint") != first }
    }

    @Test fun generatedKeyIsInstalledWithThePasswordAndLogsIn() {
        fill()
        trustAndTest()
        rule.onNodeWithText("密钥登录").tap()
        click("connection.generate_key")
        await("密钥已生成并已自动选用")
        // The key is installed with the password that fill entered and trustAndTest already
        // proved.
        click("connection.key_setup")
        click("connection.configure_key")
        await("公钥已配置，请测试密钥登录")
        click("connection.test")
        await("保存到：")
    }

    @Test fun importedKeyWithItsPassphraseLogsIn() {
        val key = File(createTempDirectory("key").toFile(), "id_rsa")
        // Creates a 2048-bit RSA key in PEM form, protected by the passphrase, as id_rsa and
        // id_rsa.pub; waitFor blocks until ssh-keygen exits.
        ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "pass-phrase", "-C", "photo-offload-test", "-f", key.path)
            .start().waitFor()
        fill()
        trustAndTest()
        // The public key is installed directly through SshTarget, so the UI only drives the import
        // and the passphrase.
        SshTarget(context).installPublicKey(
            ConnectionProfile(env.getValue("SSHD_HOST"), env.getValue("SSHD_PORT").toInt(), env.getValue("SSHD_USER"), "~/GarmeTia"),
            env.getValue("SSHD_PASSWORD"), File("${key.path}.pub").readText().trim()
        )
        rule.onNodeWithText("密钥登录").tap()
        click("connection.import_key")
        // Robolectric records the intents the activity started. The sequence pulls them until the
        // ACTION_OPEN_DOCUMENT one and answers it with the key file's Uri; if none was started,
        // the sequence ends at null and first throws.
        scenario.onActivity { activity ->
            val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
            activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(key)))
        }
        await("已选用导入的私钥")
        rule.onNodeWithTag("connection.key_passphrase").performTextReplacement("pass-phrase")
        click("connection.test")
        await("保存到：")
    }

    @Test fun discoveredComputerFillsHostAndPort() {
        click("open_ssh_settings")
        click("connection.discover")
        // The shadow exposes the listeners the app registered, so the test can report a found and
        // a resolved service itself.
        val manager = Shadow.extract<ShadowNsdManager>(context.getSystemService(NsdManager::class.java))
        val service = NsdServiceInfo().apply { serviceName = "office-pc"; serviceType = "_ssh._tcp." }
        manager.getDiscoveryListeners("_ssh._tcp.").orEmpty().forEach { it.onServiceFound(service) }
        // Idling the main looper runs what the app posted after the found callback before its
        // resolve listeners are looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val resolved = NsdServiceInfo().apply { serviceName = "office-pc"; host = InetAddress.getByName("127.0.0.1"); port = 2345 }
        manager.getResolveListeners(service).orEmpty().forEach { it.onServiceResolved(resolved) }
        // The resolved entry is listed as name · host:port.
        rule.onNodeWithText("office-pc · 127.0.0.1:2345").tap()
        rule.onNodeWithTag("connection.host").assert(hasText("127.0.0.1"))
        rule.onNodeWithTag("connection.port").assert(hasText("2345"))
    }

    @Test fun pcReceiverPairsFromItsTextWhenTheCameraFails() {
        // With the permission granted, the scan path is tried, and the test then expects the
        // camera-failure status and pastes text instead.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        click("pc_pair")
        click("pairing_scan")
        awaitTag("pairing_status", "无法打开相机，请粘贴配对信息")
        // Text that is not valid pairing data must be refused.
        rule.onNodeWithTag("pairing_text").performTextReplacement("garmetia")
        click("pairing_confirm")
        awaitTag("pairing_status", "配对信息无效")
        // receiver is the companion's shared process, started here if no earlier test needed it.
        rule.onNodeWithTag("pairing_text").performTextReplacement(receiver.text)
        click("pairing_confirm")
        await("配对成功")
        // The label ends with the port parsed from the receiver's pairing line.
        awaitTag("pc_receiver", "PC receiver stand-in · 127.0.0.1:${receiver.port}")
    }

    @Test fun chosenPcReceiverIsCheckedUntilItGoesAway() {
        // Before any pairing, the receiver target cannot be chosen.
        rule.onNodeWithTag("target_PC_RECEIVER").assertIsNotEnabled()
        // A separate receiver, so killing it leaves the shared one running for other tests.
        val own = Receiver()
        click("pc_pair")
        rule.onNodeWithTag("pairing_text").performTextReplacement(own.text)
        click("pairing_confirm")
        await("配对成功")
        click("target_PC_RECEIVER")
        awaitTag("target_status", "可连接")
        own.process.destroy()
        // Waiting for exit makes sure the process is gone before the next check runs.
        own.process.waitFor()
        click("target_check")
        awaitTag("target_status", "无法连接")
        click("target_SSH")
        // Switching to the SSH target resets the status to unchecked.
        awaitTag("target_status", "尚未检查")
    }

    @Test fun transferPreferencesAreSaved() {
        click("workers_5")
        click("batch_200")
        click("newest_first_true")
        rule.onNodeWithText("上传并发数：5").assertExists()
        rule.onNodeWithText("单批上限 200").assertExists()
        // The defaults given here (0, 0, false) differ from the chosen values, so a key that was
        // not saved fails the comparison.
        val preferences = context.getSharedPreferences("connection", Context.MODE_PRIVATE)
        assertEquals(
            listOf(5, 200, true),
            listOf(preferences.getInt("upload.workers", 0), preferences.getInt("batch.size", 0), preferences.getBoolean("scan.newest_first", false))
        )
    }

    private fun click(tag: String) = rule.onNodeWithTag(tag).tap()

    /**
     * Scroll failure is ignored for nodes outside a scrollable parent; the click is still
     * performed.
     */
    private fun SemanticsNodeInteraction.tap() = apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Joins all Text values of the node; throws if the tag matches no node or several nodes, or
     * the node has no Text.
     */
    private fun text(tag: String) = rule.onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    private fun await(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun awaitTag(tag: String, value: String, exact: Boolean = true) = rule.waitUntil(30_000) {
        // runCatching turns a missing node into null, so the wait keeps polling instead of
        // failing.
        runCatching { text(tag) }.getOrNull()?.let { if (exact) it == value else value in it } == true
    }

    private fun fill() {
        // Opens the SSH settings only when the connection form is not already showing, so fill
        // works from either state.
        if (rule.onAllNodes(hasText("连接信息")).fetchSemanticsNodes().isEmpty()) click("open_ssh_settings")
        rule.onNodeWithTag("connection.host").performTextReplacement(env.getValue("SSHD_HOST"))
        rule.onNodeWithTag("connection.port").performTextReplacement(env.getValue("SSHD_PORT"))
        rule.onNodeWithTag("connection.username").performTextReplacement(env.getValue("SSHD_USER"))
        rule.onNodeWithTag("connection.password").performTextReplacement(env.getValue("SSHD_PASSWORD"))
    }

    /**
     * The first test on an unknown host stops for fingerprint confirmation; after trusting, the
     * second test must succeed and show the save folder.
     */
    private fun trustAndTest() {
        click("connection.test")
        await("核对主机指纹")
        click("trust_host")
        click("connection.test")
        await("保存到：")
    }

    /** The PC receiver stand-in, run as its own process on a free port; its first line is the pairing text. */
    class Receiver {
        val process: Process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "stubs/pc-receiver/PcReceiver.java",
            "--port", "0", "--dir", createTempDirectory("pc-receiver").toString()
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        /**
         * readLine blocks until the receiver prints its first line, which the pairing field takes
         * as is.
         */
        val text: String = process.inputStream.bufferedReader().readLine()
        /**
         * Takes the digits after "port": in that line; !! makes construction fail if the line has
         * no port.
         */
        val port = Regex("\"port\":(\\d+)").find(text)!!.groupValues[1]
    }

    companion object {
        val env: Map<String, String> by lazy {
            // Runs the start script on first access and fails with this message if it exits with a
            // nonzero code.
            check(ProcessBuilder("bash", "stubs/sshd/start.sh").inheritIO().start().waitFor() == 0) { "sshd stand-in did not start" }
            // Reads KEY=VALUE lines from the SSHD_STATE directory, or /tmp/garmetia-sshd when
            // unset. Lines without = are dropped, and a value keeps any later = signs.
            File(System.getenv("SSHD_STATE") ?: "/tmp/garmetia-sshd", "env").readLines().filter { '=' in it }
                .associate { it.substringBefore('=') to it.substringAfter('=') }
        }
        /**
         * The Lazy is kept apart from the delegate so stopReceiver can ask whether a receiver was
         * ever started, rather than starting one just to destroy it.
         */
        private val started = lazy { Receiver() }
        private val receiver by started

        @JvmStatic @AfterClass fun stopReceiver() {
            if (started.isInitialized()) receiver.process.destroy()
        }
    }
}
