package com.solraria.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): launches MainActivity under Robolectric, optionally signs in
 * with -Dlogin=... -Dpassword=... and presses the button -Dopen=..., prints the visible texts and
 * writes the screen to target/start-screen.png. Its name does not end in Test, so `mvn test` runs it only when asked.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val login = System.getProperty("login").orEmpty()
        if (login.isNotEmpty()) {
            rule.onAllNodesWithText("Логин")[0].performTextInput(login)
            rule.onAllNodesWithText("Пароль")[0].performTextInput(System.getProperty("password").orEmpty())
            rule.onAllNodesWithText("Войти")[0].performClick()
        }
        System.getProperty("open")?.let { rule.onAllNodesWithText(it)[0].performScrollTo().performClick() }
        rule.waitForIdle()
        println(rule.onRoot().printToString(maxDepth = 100))
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.activity.runOnUiThread { view.draw(Canvas(bitmap)) }
        rule.waitForIdle()
        val out = File("target/start-screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${out.absolutePath}")
    }
}
