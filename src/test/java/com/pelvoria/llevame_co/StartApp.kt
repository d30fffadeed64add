/*
 * Launches MainActivity once against a freshly reset backend and waits for the login screen. It
 * then prints every text in the semantics tree and draws the window into a PNG. NATIVE graphics
 * mode makes Robolectric render real pixels, which the bitmap capture relies on.
 */
package com.pelvoria.llevame_co

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), not part of the test run: MainActivity under Robolectric with the
 * backend stand-in on 127.0.0.1; prints the texts on screen and saves target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        println("Backend stand-in: ${resetApp().url}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Iniciar sesión")
            // Uses the unmerged tree so texts inside merged nodes are listed one by one; a node
            // can hold several Text entries, hence flatMap.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
                .forEach { println("On screen: ${it.text}") }
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                // Sized from the decor view, which is laid out once the login text has been found;
                // a zero width or height would make createBitmap throw.
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                // The path is relative to the working directory; mkdirs creates target/screenshots
                // when it is missing.
                val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${out.absolutePath}")
            }
        }
    }
}
