/*
 * Drives MainActivity end to end through two transfer batches, then checks the Records tab's
 * totals and per-batch summaries. It seeds three photos and one video through the MediaStore host
 * and pairs with a receiver process built by SettingsTabTest.Receiver. The first batch sends the
 * photos and confirms their deletion. The second sends the video and defers its deletion. Every
 * wait also calls runStarted on the foreground service host, so work the app hands to its started
 * service moves forward while the UI is polled.
 */
package com.garmetia.app

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garmetia.app.host.AndroidKeyStoreHost
import com.garmetia.app.host.ForegroundServiceHost
import com.garmetia.app.host.MediaStoreHost
import kotlin.io.path.createTempDirectory
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordsTabTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val services by lazy { ForegroundServiceHost(context) }

    @Test fun twoBatchesShowTheirCountsTasksAndTotals() {
        AndroidKeyStoreHost.install()
        val media = MediaStoreHost.install(createTempDirectory("media").toFile())
        // Each file is 3000 bytes, every byte taken from its name's hash, so the four files share
        // a size but their contents depend on the name.
        for (name in listOf("IMG_1.jpg", "IMG_2.jpg", "IMG_3.jpg", "VID_1.mp4")) media.add(name, ByteArray(3000) { name.hashCode().toByte() })
        val receiver = SettingsTabTest.Receiver()
        // use closes the scenario when the block ends, including when an assertion throws.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            click("tab_settings")
            click("pc_pair")
            rule.onNodeWithTag("pairing_text").performTextReplacement(receiver.text)
            click("pairing_confirm")
            await("配对成功")
            click("target_PC_RECEIVER")
            click("tab_transfer")
            click("filter_photos")
            click("scan")
            // First batch: only the photos filter is scanned, so the three IMG files are sent and
            // then go to deletion.
            run("start_transfer", "delete_now")
            // The Transfer tab launches the system delete request by itself once the backup check passes.
            rule.waitUntil(30_000) {
                services.runStarted()
                // Any exception from confirming counts as not ready yet, and the wait tries again.
                // Passing true accepts the pending delete for the user.
                runCatching { scenario.onActivity { media.confirmPendingDelete(it, true) } }.isSuccess
            }
            // Second batch: after switching to videos and rescanning, only VID_1.mp4 is sent. Its
            // deletion is deferred, which leaves 4 verified in total but only 3 deleted.
            run("next_batch", "filter_videos", "scan", "start_transfer", "defer_deletion", "tab_records")
            await("已验证 4 个")
            await("已删除 3 个")
            // performScrollToNode fails when no row in the list has this text, so it also asserts
            // that the three-photo batch summary exists.
            rule.onNodeWithTag("records").performScrollToNode(hasText("已验证 3 · 失败 0 · 待处理 0"))
            rule.onNodeWithTag("records").performScrollToNode(hasText("已验证 1 · 失败 0 · 待处理 0"))
            // The row at index 0 is expected to be the video batch, since opening it must list
            // VID_1.mp4.
            rule.onAllNodesWithTag("batch")[0].performClick()
            rule.onNodeWithText("VID_1.mp4 · 已验证").assertExists()
        }
        receiver.process.destroy()
    }

    // Clicks each tag once it shows, running the started transfer service meanwhile.
    private fun run(vararg tags: String) = tags.forEach { tag ->
        rule.waitUntil(30_000) {
            services.runStarted()
            rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
        }
        click(tag)
    }

    /**
     * Scrolling fails for nodes outside a scrollable parent, so that failure is ignored and the
     * click still happens.
     */
    private fun click(tag: String) = rule.onNodeWithTag(tag).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Matches by substring, so the text may be part of a longer label; gives up after 30 000 ms.
     */
    private fun await(text: String) = rule.waitUntil(30_000) {
        services.runStarted()
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
}
