package ru.solsalin.messenger

import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import ru.solsalin.stubs.relay.RelayStub

/**
 * The start of the app as its host does it here (not a test: the test run leaves it out).
 * Starts the relay stand-in on 127.0.0.1 (port `lina.port`, 8787), launches Lina and MainActivity
 * with `relay_url` pointing at it, lets it run `lina.seconds` seconds, writes target/start.png and
 * prints the texts on screen. With `lina.name` and no account yet, it creates one through the
 * welcome screen. The app's data is kept in target/start-data between runs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartLina {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val port = System.getProperty("lina.port", "8787").toInt()
        val relay = RelayStub(port = port).start()
        val app = ApplicationProvider.getApplicationContext<Lina>()
        val kept = File("target/start-data")
        if (kept.isDirectory && app.account == null) {
            kept.copyRecursively(app.dataDir, overwrite = true)
            // What Lina.onCreate does when the app starts with an account.
            app.accounts.load()?.let { app.open(it) }
        }
        val intent = Intent(app, MainActivity::class.java).putExtra("relay_url", relay.url)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            run(2)
            val name = System.getProperty("lina.name")
            if (name != null && app.account == null) {
                compose.onNodeWithText("Создать аккаунт").performClick()
                compose.onNode(hasSetTextAction()).performTextInput(name)
                compose.onNodeWithText("Создать").performClick()
                compose.onNodeWithText("Я записал — продолжить").performScrollTo().performClick()
            }
            run(System.getProperty("lina.seconds", "6").toInt())
            scenario.onActivity { screenshot(it, File("target/start.png")) }
            println("Lina на экране (relay ${relay.url}):")
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        }
        kept.deleteRecursively()
        app.dataDir.copyRecursively(kept, overwrite = true)
        relay.stop()
    }

    /** Lets the main looper and the app's background threads run for a while. */
    private fun run(seconds: Int) {
        repeat(seconds * 10) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
        }
        compose.waitForIdle()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }

    private fun screenshot(activity: MainActivity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var done = false
        PixelCopy.request(activity.window, bitmap, { done = true }, Handler(Looper.getMainLooper()))
        while (!done) ShadowLooper.idleMainLooper()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Снимок экрана: ${file.absolutePath}")
    }
}
