/*
 * Runs the Transfer tab's screens from scan to deletion. setUp first connects outside the UI so
 * the server's host key is trusted. It then launches MainActivity, fills the connection through
 * OffloadModel, and waits for the ready screen. Screens are told apart by test tags starting with
 * transfer_. Every wait goes through waitUntil, which keeps running started services, the main
 * looper and Compose between checks. onState lets a test act on the app runtime's state flow to
 * hold or alter an upload at a chosen moment.
 */
package com.garmetia.app

import android.os.Looper
import android.text.format.Formatter
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garmetia.app.core.ConnectionProfile
import com.garmetia.app.core.HostTrustRequired
import com.garmetia.app.core.SshCredentials
import com.garmetia.app.core.SshTarget
import com.garmetia.app.core.TransferPhase
import com.garmetia.app.core.TransferRunState
import com.garmetia.app.host.AndroidKeyStoreHost
import com.garmetia.app.host.ForegroundServiceHost
import com.garmetia.app.host.MediaStoreHost
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 10–15 from MainActivity's Transfer tab: MediaStore stand-in → local OpenSSH server → system delete request. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransferTabTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<OffloadApplication>()
    /**
     * Files are written here through the media host, and tests read, change or check them at the
     * same paths.
     */
    private val folder = File(app.filesDir, "media")
    /**
     * An eight-character random prefix keeps file names different from one test to the next.
     */
    private val tag = UUID.randomUUID().toString().take(8)
    private lateinit var media: MediaStoreHost
    private lateinit var services: ForegroundServiceHost
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var model: OffloadModel

    @Before
    fun setUp() {
        AndroidKeyStoreHost.install()
        media = MediaStoreHost.install(folder)
        services = ForegroundServiceHost(app)
        val profile = ConnectionProfile(env.getValue("SSHD_HOST"), env.getValue("SSHD_PORT").toInt(), env.getValue("SSHD_USER"), "~/GarmeTia")
        // A first connect to an unknown server throws HostTrustRequired; trusting its request lets
        // the later UI connection pass without a fingerprint prompt.
        try { SshTarget(app).use { it.connect(profile, SshCredentials(env.getValue("SSHD_PASSWORD"))) } } catch (trust: HostTrustRequired) { SshTarget(app).trust(trust.request) }
        // The default view model factory keeps the first test's application in a static field.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it; model = ViewModelProvider(it)[OffloadModel::class.java] }
        // Requires exactly one transfer_ screen, the unconfigured one, and key loading to be
        // finished.
        waitUntil { screen() == listOf("transfer_unconfigured") && !model.keyLoading }
        model.updateHost(profile.host)
        model.updatePort(profile.port.toString())
        model.updateUsername(profile.username)
        model.updatePassword(env.getValue("SSHD_PASSWORD"))
        // testConnection is only called once the model is no longer busy.
        waitUntil { !model.busy }
        model.testConnection()
        waitFor("ready")
    }

    @After
    fun tearDown() = scenario.close()

    @Test
    fun job10ReadsBatchAndChoosesItemsWithThumbnails() {
        // Three 64×48 PNGs in different colours plus a 40 000-byte video, four items in all.
        val photos = List(3) { add("IMG_${tag}_$it.png", image(it)) }
        val video = add("VID_${tag}.mp4", bytes(40_000, 9))
        tap("scan")
        waitFor("selection")
        // size formats through Formatter.formatShortFileSize, so the expected texts use the
        // platform's short size form.
        shows(R.string.photo_stats, 3, size(photos.sumOf { it.length() }))
        shows(R.string.video_stats, 1, size(video.length()))
        shows(R.string.selected_summary, 4, size(photos.sumOf { it.length() } + video.length()))
        // Waits for a node described by the first photo's file name.
        waitUntil { compose.onAllNodesWithContentDescription(photos[0].name).fetchSemanticsNodes().isNotEmpty() }
        tap("selection_videos")
        // With the videos filter, only the one video is listed.
        assertEquals(1, compose.onAllNodesWithTag("media_item").fetchSemanticsNodes().size)
        tap("clear_selection")
        // Clearing while videos are shown drops only the video: the summary goes from 4 items to
        // the 3 photos.
        shows(R.string.selected_summary, 3, size(photos.sumOf { it.length() }))
        tap("selection_all")
        tap("clear_selection")
        // Selecting all and then clearing leaves nothing selected, so starting must be disabled.
        compose.onNodeWithTag("start_transfer").assertIsNotEnabled()
        compose.onAllNodesWithTag("media_item")[0].performClick()
        // Tapping one item selects only it; the expected size is read from the model's single
        // selected entry.
        shows(R.string.selected_summary, 1, size(model.selected.single().size))
        tap("cancel_selection")
        waitFor("ready")
        tap("filter_videos")
        tap("scan")
        waitFor("selection")
        shows(R.string.video_stats, 1, size(video.length()))
        // After filtering to videos and rescanning, the photo line reads 0 items with size 0.
        shows(R.string.photo_stats, 0, size(0))
    }

    @Test
    fun job11TransfersBatchWithProgressAndVerifiesIt() {
        // Three PNGs and a 3 000 000-byte video; their summed length is the expected total in the
        // byte figure.
        val files = List(3) { add("IMG_${tag}_$it.png", image(it)) } + add("VID_${tag}.mp4", bytes(3_000_000, 1))
        val release = holdFirstUpload()
        startTransfer()
        waitFor("running")
        // The other workers go on while one is held, so the figures are read until the screen shows them.
        waitUntil { has(R.string.item_progress, model.completedItems, 4) }
        // Both sides go through size, so the live byte count and the total are rounded the same
        // way as on screen.
        waitUntil { has(R.string.transferred_stats, size(model.transferredBytes), size(files.sumOf { it.length() })) }
        compose.onNodeWithTag("progress").assertExists()
        // Releasing the latch lets the held worker go on, so the batch can finish.
        release.countDown()
        waitFor("completion_decision")
        shows(R.string.result_backed_up, 4)
        shows(R.string.result_failed, 0)
        // Each record's remotePath is read as a local file, since the server runs on this machine.
        // Contents are compared as sets, so order does not matter.
        assertEquals(files.map { it.readBytes().toList() }.toSet(), model.currentRecords.map { File(it.remotePath).readBytes().toList() }.toSet())
    }

    @Test
    fun job12PausesAndResumesBatch() {
        // Two 6 000 000-byte videos with different seeds and one PNG, three items in all.
        repeat(2) { add("VID_${tag}_$it.mp4", bytes(6_000_000, it)) }
        add("IMG_${tag}.png", image(0))
        val release = holdFirstUpload()
        startTransfer()
        waitUntil { compose.onAllNodesWithTag("pause").fetchSemanticsNodes().isNotEmpty() }
        tap("pause")
        // The pausing text must show while the held upload is still blocked.
        waitUntil { has(R.string.pausing) }
        // After release, the held upload returns and the batch can reach the paused screen.
        release.countDown()
        waitFor("paused")
        shows(R.string.transfer_paused_body)
        tap("resume")
        waitFor("completion_decision")
        shows(R.string.result_backed_up, 3)
    }

    @Test
    fun job13ListsFailedItemAndRetriesIt() {
        val changed = add("IMG_${tag}_0.png", image(0))
        add("IMG_${tag}_1.png", image(1))
        val original = changed.readBytes()
        // As soon as the run reaches TRANSFERRING, one byte is appended to the first file, so its
        // stored bytes no longer match what was read and it is expected to fail.
        onState({ it.phase == TransferPhase.TRANSFERRING }) { changed.appendBytes(byteArrayOf(7)) }
        startTransfer()
        waitFor("completion_decision")
        shows(R.string.result_failed, 1)
        compose.onNodeWithText(changed.name, substring = true).assertExists()
        // Restoring the original bytes lets the retry pass.
        changed.writeBytes(original)
        tap("retry_failed")
        waitFor("completion_decision")
        shows(R.string.result_backed_up, 2)
        shows(R.string.result_failed, 0)
        // With no failures left, the retry button is gone.
        assertTrue(compose.onAllNodesWithTag("retry_failed").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun job14DefersThenDeletesOriginalsThroughSystemRequest() {
        val files = List(2) { add("IMG_${tag}_$it.png", image(it)) } + add("VID_${tag}.mp4", bytes(50_000, 1))
        startTransfer()
        waitFor("completion_decision")
        tap("defer_deletion")
        waitFor("deferred")
        shows(R.string.backed_up_waiting_delete, 3)
        tap("delete_now")
        waitFor("deletion_review")
        waitUntil { model.deletionReadyId == null }
        // Passing true accepts the pending system delete for the user, after which the files must
        // be gone.
        media.confirmPendingDelete(activity, true)
        waitFor("result")
        shows(R.string.deleted_count, 3)
        assertTrue(files.none { it.exists() })
        assertTrue(model.currentRecords.all { it.deleted })
    }

    @Test
    fun job15NextBatchReadsOnlyNewMedia() {
        add("IMG_${tag}_0.png", image(0))
        startTransfer()
        waitFor("completion_decision")
        tap("defer_deletion")
        waitFor("deferred")
        // Added only after the first batch, so next_batch must list just this file.
        val next = add("IMG_${tag}_1.png", image(1))
        tap("next_batch")
        waitFor("selection")
        assertEquals(1, compose.onAllNodesWithTag("media_item").fetchSemanticsNodes().size)
        shows(R.string.photo_stats, 1, size(next.length()))
    }

    private fun startTransfer() {
        tap("scan")
        waitFor("selection")
        tap("start_transfer")
    }

    /**
     * Returns the File at the path the host writes to, so tests can read or change the stored
     * bytes.
     */
    private fun add(name: String, bytes: ByteArray) = File(folder, name).also { media.add(name, bytes) }

    private fun tap(testTag: String) {
        // settle after the click runs services and the main looper before the next step.
        compose.onNodeWithTag(testTag).performClick()
        settle()
    }

    private fun shows(id: Int, vararg args: Any) {
        // The expected text is the resource formatted with args, and the node must match it
        // exactly.
        compose.onNodeWithText(app.getString(id, *args)).assertExists()
    }

    private fun has(id: Int, vararg args: Any) =
        compose.onAllNodesWithText(app.getString(id, *args)).fetchSemanticsNodes().isNotEmpty()

    private fun size(bytes: Long) = Formatter.formatShortFileSize(activity, bytes)

    /**
     * For example, waitFor("ready") waits for a node tagged transfer_ready.
     */
    private fun waitFor(screen: String) = waitUntil { compose.onAllNodesWithTag("transfer_$screen").fetchSemanticsNodes().isNotEmpty() }

    // Runs started services and the main looper, moving its clock with real time, until the condition holds.
    private fun waitUntil(condition: () -> Boolean) {
        // 60 000 000 000 ns is a 60 s deadline.
        val end = System.nanoTime() + 60_000_000_000
        while (!condition()) {
            // On timeout, the message names the visible transfer screens and the model's two
            // status values.
            check(System.nanoTime() < end) { "timed out on ${screen()}; status: ${model.status} / ${model.connectionStatus}" }
            Thread.sleep(20)
            settle()
        }
    }

    /**
     * Nodes without a test tag give null from getOrNull and so do not match.
     */
    private fun screen() = compose.onAllNodes(SemanticsMatcher("transfer screen") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("transfer_") == true })
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag] }

    private fun settle() {
        services.runStarted()
        // Moves the main looper's clock 20 ms, matching the 20 ms sleep in waitUntil.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        compose.waitForIdle()
    }

    /** Stops the first upload at its first progress report (on its worker thread) until the latch is released. */
    private fun holdFirstUpload() = CountDownLatch(1).also { latch ->
        onState({ it.sentBytes > 0 }) { latch.await(60, TimeUnit.SECONDS) }
    }

    /**
     * first(condition) stops collecting after the first matching state, so the action runs at most
     * once. Under Dispatchers.Unconfined, it then continues on the thread that emitted that state,
     * which is how holdFirstUpload can block a worker.
     */
    private fun onState(condition: (TransferRunState) -> Boolean, action: () -> Unit) {
        CoroutineScope(Dispatchers.Unconfined).launch { app.runtime.state.first(condition); action() }
    }

    /**
     * The red level is seed * 80, so seeds 0 to 3 keep it within 0 to 255; seeds 0, 1 and 2 give
     * 0, 80 and 160.
     */
    private fun image(seed: Int): ByteArray = ByteArrayOutputStream().also {
        val picture = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().run { color = java.awt.Color(seed * 80, 120, 200); fillRect(0, 0, 64, 48); dispose() }
        ImageIO.write(picture, "png", it)
    }.toByteArray()

    /**
     * Seed 1 gives 7 at index 0; the it / 4096 term adds one more every 4096 bytes, so one
     * 4096-byte block does not repeat the one before.
     */
    private fun bytes(size: Int, seed: Int) = ByteArray(size) { (it * 31 + seed * 7 + it / 4096).toByte() }

    companion object {
        /**
         * Runs the same start script and env parsing as SettingsTabTest's env, on first access.
         */
        private val env: Map<String, String> by lazy {
            check(ProcessBuilder("bash", "stubs/sshd/start.sh").inheritIO().start().waitFor() == 0) { "sshd stand-in did not start" }
            File(System.getenv("SSHD_STATE") ?: "/tmp/garmetia-sshd", "env").readLines().filter { '=' in it }
                .associate { it.substringBefore('=') to it.substringAfter('=') }
        }
    }
}
