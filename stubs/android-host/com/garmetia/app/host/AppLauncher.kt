/*
 * The start of the app on this machine (not a test; its name matches no surefire pattern, so `mvn test`
 * never runs it): stubs/android-host/start.sh runs it with `-Dtest=AppLauncher`. Under Robolectric it
 * installs the host stand-ins (AndroidKeyStoreHost, MediaStoreHost over a folder it fills with sample
 * media when empty, ForegroundServiceHost), launches MainActivity, prints its first screen as text and
 * saves it as a PNG, then reads commands, one a line, from the file named by LAUNCHER_COMMANDS:
 *   tap <text>                  click the node showing that text or content description
 *   tag <testTag>               click the node with that test tag
 *   type <testTag> <text>       replace that field's text (<text> = @file types the file's first line)
 *   wait [seconds]              run until idle; with seconds, keep running that long (clock included)
 *   text                        print the screen's text (every window, test tags in brackets)
 *   shot <file.png>             save a screenshot (every window, dialogs over the screen)
 *   announce <name> <host> <port>   an _ssh._tcp service found and resolved by a running discovery
 *   delete accept|cancel        finish the pending system delete request
 *   pick <file>                 answer the open file picker with that file
 *   back                        press back
 * A started service is run after each command. Environment: LAUNCHER_COMMANDS, LAUNCHER_MEDIA (the
 * media folder, default target/host/media), LAUNCHER_OUT (default target/host).
 */
package com.garmetia.app.host

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Environment
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.garmetia.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager
import org.robolectric.shadows.ShadowStatFs
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val out = File(System.getenv("LAUNCHER_OUT") ?: "target/host")
    private lateinit var media: MediaStoreHost
    private lateinit var services: ForegroundServiceHost
    private lateinit var activity: ComponentActivity

    @Test
    fun run() {
        AndroidKeyStoreHost.install()
        media = MediaStoreHost.install(File(System.getenv("LAUNCHER_MEDIA") ?: "$out/media").also(::fillSamples))
        services = ForegroundServiceHost(application)
        // The device storage is this machine's disk, in StatFs blocks.
        out.let {
            val block = ShadowStatFs.BLOCK_SIZE
            ShadowStatFs.registerStats(Environment.getDataDirectory(), (it.totalSpace / block).toInt(), (it.freeSpace / block).toInt(), (it.usableSpace / block).toInt())
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity = it }
            settle(0.0)
            perform("text")
            perform("shot $out/screen.png")
            val commands = System.getenv("LAUNCHER_COMMANDS")?.let(::File)?.bufferedReader() ?: return
            commands.useLines { lines -> lines.forEach(::perform) }
        }
    }

    private fun perform(line: String) {
        val command = line.trim().substringBefore(' ')
        val rest = line.trim().substringAfter(' ', "")
        if (command.isEmpty() || command.startsWith("#")) return
        println("> ${line.trim()}")
        try {
            when (command) {
                "tap" -> click(byText(rest))
                "tag" -> click(compose.onNodeWithTag(rest))
                "type" -> {
                    val text = rest.substringAfter(' ', "")
                    compose.onNodeWithTag(rest.substringBefore(' ')).performTextReplacement(
                        if (text.startsWith("@")) File(text.drop(1)).readLines().first() else text)
                }
                "wait" -> settle(rest.toDoubleOrNull() ?: 0.0)
                "text" -> printText()
                "shot" -> shot(File(rest))
                "announce" -> rest.split(' ').let { announce(it[0], it[1], it[2].toInt()) }
                "delete" -> media.confirmPendingDelete(activity, rest == "accept")
                "pick" -> {
                    val request = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "没有打开的文件选择器" }
                    activity.activityResultRegistry.dispatchResult(
                        request.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(rest).absoluteFile)))
                }
                "back" -> Espresso.pressBackUnconditionally()
                else -> println("未知命令：$command")
            }
            settle(0.0)
        } catch (error: Throwable) {
            println("失败：${error.message ?: error.javaClass.simpleName}".lines().take(3).joinToString("\n"))
        }
    }

    // Exact text first, then a part of it; among several, a clickable one.
    private fun byText(text: String): SemanticsNodeInteraction {
        for (substring in listOf(false, true)) {
            val all = compose.onAllNodes(hasText(text, substring) or hasContentDescription(text, substring))
            val nodes = all.fetchSemanticsNodes()
            if (nodes.isNotEmpty()) return all[nodes.indexOfFirst { SemanticsActions.OnClick in it.config }.coerceAtLeast(0)]
        }
        error("屏幕上没有“$text”")
    }

    private fun click(node: SemanticsNodeInteraction) {
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    // Runs started services and the main looper until idle; with seconds, keeps going that long,
    // moving the looper's clock along with real time.
    private fun settle(seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (true) {
            services.runStarted()
            compose.waitForIdle()
            if (System.nanoTime() >= end) break
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun printText() {
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEachIndexed { index, root ->
            if (index > 0) println("--- 窗口 ${index + 1}")
            printNode(root)
        }
    }

    private fun printNode(node: SemanticsNode) {
        val config = node.config
        val parts = listOfNotNull(
            config.getOrNull(SemanticsProperties.TestTag)?.let { "[$it]" },
            config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            config.getOrNull(SemanticsProperties.EditableText)?.let {
                if (config.getOrNull(SemanticsProperties.Password) != null) "「${"•".repeat(it.length)}」" else "「$it」"
            },
            config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
        )
        if (parts.isNotEmpty()) println(parts.joinToString(" "))
        node.children.forEach(::printNode)
    }

    // Draws every window (the activity, then dialogs and popups at their place on screen, over a dim
    // when they ask for it) into one PNG.
    private fun shot(file: File) {
        val windows = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }
        val base = windows.first()
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val place = Rect()
        for (view in windows) {
            val params = view.layoutParams as WindowManager.LayoutParams
            if (view !== base && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(android.graphics.Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            Gravity.apply(params.gravity, view.width, view.height, Rect(0, 0, base.width, base.height), params.x, params.y, place)
            canvas.save()
            canvas.translate(place.left.toFloat(), place.top.toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("截图：${file.path}")
    }

    // ShadowNsdManager keeps the app's discovery and resolve listeners; the service is found, then resolved.
    private fun announce(name: String, host: String, port: Int) {
        val manager = Shadow.extract<ShadowNsdManager>(application.getSystemService(NsdManager::class.java))
        val type = "_ssh._tcp."
        val listeners = manager.getDiscoveryListeners(type).orEmpty()
        check(listeners.isNotEmpty()) { "应用没有在查找 SSH 服务" }
        val service = NsdServiceInfo().apply { serviceName = name; serviceType = type }
        listeners.forEach { it.onServiceFound(service) }
        shadowOf(Looper.getMainLooper()).idle()
        val resolved = NsdServiceInfo().apply {
            serviceName = name; serviceType = type; hostAddresses = listOf(InetAddress.getByName(host)); this.port = port
        }
        manager.getResolveListeners(service).orEmpty().forEach { it.onServiceResolved(resolved) }
    }

    // A few real PNG and JPEG photos and a small video (the app only reads and hashes its bytes).
    private fun fillSamples(folder: File) {
        if (folder.listFiles().orEmpty().isNotEmpty()) return
        folder.mkdirs()
        val day = 86_400_000L
        val start = System.currentTimeMillis() - 10 * day
        listOf(Color(0x2f6fb0), Color(0xd0843c), Color(0x4a9a5b), Color(0x9b4fa0)).forEachIndexed { index, color ->
            val image = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().run {
                this.color = color; fillRect(0, 0, 640, 480)
                this.color = Color.WHITE; fillOval(220 + index * 20, 140, 200, 200)
                dispose()
            }
            val format = if (index % 2 == 0) "png" else "jpg"
            val file = File(folder, "IMG_2025010${index + 1}_12000$index.$format")
            ImageIO.write(image, format, file)
            file.setLastModified(start + index * day)
        }
        File(folder, "VID_20250105_120004.mp4").apply {
            writeBytes(Random(5).nextBytes(256 * 1024))
            setLastModified(start + 4 * day)
        }
    }
}
