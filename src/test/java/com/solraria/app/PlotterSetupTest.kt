/*
 * Exercises the plotter screen with ShadowPlotter and ShadowUsbAccessDialog. It covers choosing an
 * attached plotter and granting USB access, saving speed and passes, and sending the test square.
 * It also reads the plotter's status and checks the guards that stop a send. Each test sets up the
 * shadow with attach first, sometimes without permission or a saved device, then launches the
 * activity. It checks both the screen texts and what the shadow received.
 */
package com.solraria.app

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowPlotter::class, ShadowUsbAccessDialog::class])
class PlotterSetupTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun openPlotterScreen() {
        rule.signIn("ivan", "1234")
        rule.click("Плоттер")
    }

    @Test
    fun attachedPlotterIsListedChosenSavedAndPermitted() {
        // permitted = false and save = false leave the device attached but neither chosen nor
        // allowed, so the screen starts with no plotter selected.
        val device = ShadowPlotter.attach(context, permitted = false, save = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            openPlotterScreen()
            // The text is on at least two nodes, and the second one (index 1) is asserted.
            rule.onAllNodesWithText("Плоттер не выбран")[1].assertExists()
            rule.onNodeWithText("Graphtec CE6000-40").assertExists()
            rule.onNodeWithText("Нужно разрешение USB").assertExists()
            rule.click("Выбрать")
            rule.waitFor("Подтвердите USB доступ к плоттеру один раз")
            // Access is granted through the shadow while the screen waits for the confirmation.
            ShadowPlotter.allow(context, device)
            rule.waitFor("Плоттер выбран и подтверждён")
            rule.waitFor("USB доступ разрешён")
            rule.onNodeWithText("Выбран плоттер: VID=2893 PID=4400\n/dev/bus/usb/001/002\nСтатус: подключён").assertExists()
        }
        // The choice is stored: the saved device read back equals the attached one.
        assertEquals(device, PlotterDeviceManager.findSavedDevice(context))
    }

    @Test
    fun savedSpeedAndPassesChangeTheJobOfTheCutScreen() {
        saveFilmStock(context, addFilmSheets(emptyList(), "Томск", "Пленка", 1))
        ShadowPlotter.attach(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            openPlotterScreen()
            // performScrollTo brings each field into view before its text is replaced.
            rule.onNodeWithText("Скорость").performScrollTo().performTextReplacement("20")
            rule.onNodeWithText("Проходов").performScrollTo().performTextReplacement("2")
            rule.click("Сохранить настройки")
            // Only speed and passes were entered; the pressure of 18 appears in the summary
            // without being typed here.
            rule.waitFor("Скорость: 20 | Давление на плоттере вручную: 18 | Проходов: 2")
            rule.click("Назад")
            rule.click("Каталог лекал")
            rule.click("Apple")
            rule.click("iPhone 15 Pro Max")
            rule.click("Тест квадрат 10mm")
            rule.click("Вырезать")
            rule.waitFor("Лекало отправлено на резку")
        }
        // Two passes: the contour's four strokes go out twice.
        assertEquals(8, Regex("PD").findAll(ShadowPlotter.sentText()).count())
        // A 10 mm square is 400 × 400 units at 40 units per millimetre.
        assertEquals(400f to 400f, ShadowPlotter.sentSize())
    }

    @Test
    fun testSquareArrivesAndTheStatusReadShowsThePlottersAnswer() {
        ShadowPlotter.attach(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            openPlotterScreen()
            rule.click("Тестовый квадрат 10 мм")
            rule.waitFor("PLT отправлен в Graphtec Safe режиме")
            assertEquals(400f to 400f, ShadowPlotter.sentSize())
            rule.click("Диагностика USB")
            rule.waitFor("2893")
            rule.click("Статус плоттера")
            // The status reply arrives later, so the wait polls up to 15 seconds for a node
            // containing the command, the ok flag and the model text.
            rule.waitUntil(15_000) { rule.onAllNodes(hasText("cmd=OI;\nok=true\ntext=[CE6000-40]", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun noSavedPlotterOrRefusedAccessSendsNothingAndTheSameJobIsNotSentTwice() {
        val device = ShadowPlotter.attach(context, permitted = false, save = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            openPlotterScreen()
            rule.click("Тестовый квадрат 10 мм")
            // With no saved device, the first press sends nothing.
            rule.waitFor("Плоттер не выбран или не подключён")
            PlotterDeviceManager.saveSelectedDevice(context, device)
            rule.click("Тестовый квадрат 10 мм")
            // With the device saved but access not granted, the cut is refused and not written
            // off, and the shadow has received nothing.
            rule.waitFor("Рез НЕ списан")
            assertEquals("", ShadowPlotter.sentText())
            // Allowed while the cut waits for the answer: the cut goes out.
            ShadowPlotter.permissionRequest = null
            rule.click("Тестовый квадрат 10 мм")
            rule.waitUntil(5_000) { ShadowPlotter.permissionRequest != null }
            ShadowPlotter.allow(context, device)
            rule.waitFor("PLT отправлен")
            rule.click("Тестовый квадрат 10 мм")
            // Pressing again right after the job went out is refused as a repeat.
            rule.waitFor("Повторная отправка заблокирована")
        }
        // Only one square reached the plotter: four PD strokes in total over all four presses.
        assertEquals(4, Regex("PD").findAll(ShadowPlotter.sentText()).count())
        // No send is still in progress after the scenario closes.
        assertTrue(!UsbAutoCutBridge.isSending())
    }
}
