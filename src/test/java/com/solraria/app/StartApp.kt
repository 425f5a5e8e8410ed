package com.solraria.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): launches MainActivity under Robolectric with the print stand-ins
 * of stubs/, with -Dplotter=1 attaches the stand-in plotter, optionally signs in with -Dlogin=...
 * -Dpassword=... and takes the steps of -Dopen=... (separated by '>': `Label=value` types into that
 * field, any other step presses that button), prints the visible texts and writes the screen to
 * target/start-screen.png and what the plotter received to target/plotter-received.plt.
 * Its name does not end in Test, so `mvn test` runs it only when asked.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPlotter::class, ShadowPrinting::class, ShadowPdfPages::class, ShadowPdfPages.ShadowPage::class])
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        File("target/plotter-received.plt").delete()
        if (System.getProperty("plotter") == "1") ShadowPlotter.attach(ApplicationProvider.getApplicationContext())
        val login = System.getProperty("login").orEmpty()
        if (login.isNotEmpty()) rule.signIn(login, System.getProperty("password").orEmpty())
        System.getProperty("open")?.split(">")?.forEach { step ->
            val field = step.split("=", limit = 2)
            if (field.size == 2) rule.onAllNodesWithText(field[0])[0].performTextInput(field[1]) else rule.click(step)
        }
        // The screen has settled when its texts stay the same for a second, or after five seconds.
        var texts = ""
        var unchanged = 0
        for (wait in 1..20) {
            rule.waitForIdle()
            val now = rule.onRoot().printToString(maxDepth = 100)
            unchanged = if (now == texts) unchanged + 1 else 0
            texts = now
            if (unchanged == 4) break
            Thread.sleep(250)
        }
        println(texts)
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.activity.runOnUiThread { view.draw(Canvas(bitmap)) }
        rule.waitForIdle()
        val out = File("target/start-screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${out.absolutePath}")
        if (ShadowPlotter.received.size() > 0) {
            val plt = File("target/plotter-received.plt").apply { writeBytes(ShadowPlotter.received.toByteArray()) }
            println("The plotter received ${plt.length()} bytes, written to ${plt.absolutePath}")
        }
    }
}
