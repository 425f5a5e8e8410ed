/*
 * Drives MainActivity end to end through the compose rule, then checks persisted data with load
 * functions on the application context. Each test opens the activity with ActivityScenario inside
 * use, so a later launch reads what an earlier one saved; this is how restarts are simulated. The
 * assertions rest on the seeded default data, such as the owner login, store names, staff and a
 * starting balance of 100 cuts.
 */
package com.solraria.app

import android.content.Context
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AdminPanelTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Each call starts a fresh activity; use closes it before the next launch.
     */
    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Signs in as the owner and activates a store by its position among the buttons; in these
     * tests index 1 leads to Иркутск and 2 to Ульяновск, as their assertions show.
     */
    private fun openOwnerPanelOn(storeIndex: Int) {
        rule.signIn("owner", "9999")
        rule.click("Панель владельца")
        rule.click("Сделать активным городом", storeIndex)
    }

    @Test
    fun ownerAddsCutsToAStoreAndTheyStayAfterARestart() {
        launch().use {
            openOwnerPanelOn(1)
            rule.onNodeWithText("Количество резов").performScrollTo().performTextInput("5")
            rule.click("Добавить")
            rule.onNodeWithText("Добавлено").assertExists()
        }
        // Five cuts added to a store that started with 100 give 105, read straight from storage
        // after the activity closed.
        assertEquals(105, getCutsForStore(loadStoreAccounts(context), "Иркутск"))
        // A second launch proves the panel shows the stored balance rather than state left from
        // the first run.
        launch().use {
            rule.signIn("owner", "9999")
            rule.click("Панель владельца")
            rule.onNodeWithText("Остаток резов: 105").assertExists()
        }
    }

    @Test
    fun blockingAndActivatingALicenceDecideTheStoresSignIn() {
        // The block is set in one launch and checked in the next, so alex's sign-in meets the
        // persisted block.
        launch().use {
            openOwnerPanelOn(2)
            rule.click("Заблокировать точку")
        }
        launch().use {
            rule.signIn("alex", "1234")
            rule.onNodeWithText("Заблокировано владельцем").assertExists()
        }
        launch().use {
            openOwnerPanelOn(2)
            // Granting the 30-day trial lifts the block, so the same sign-in then reaches the
            // master's greeting line.
            rule.click("Пробный доступ · 30 дней")
        }
        launch().use {
            rule.signIn("alex", "1234")
            rule.onNodeWithText("Алекс · Мастер").assertExists()
        }
        // The audit log keeps the block entry even after the trial restored access.
        assertTrue(loadAuditLog(context).any { it.storeName == "Ульяновск" && it.action == "Подписка заблокирована" })
    }

    @Test
    fun directorSeesOwnMastersAndAddsOnlyWithinTheRoleLimit() {
        launch().use {
            rule.signIn("tomsk_admin", "1234")
            rule.click("Панель директора")
            // The Томск director sees neither other stores nor the store's own admin account in
            // the list.
            rule.onNodeWithText("Иркутск").assertDoesNotExist()
            rule.onNodeWithText("Админ Томск / Админ точки").assertDoesNotExist()
            // Deleting the master Анна frees a slot, so one master can be added before the limit
            // of three is hit again.
            rule.click("Удалить", 2)
            rule.onNodeWithText("Учётка удалена: Анна").assertExists()

            fun addMaster(name: String, login: String) {
                rule.onNodeWithText("Имя сотрудника").performScrollTo().performTextInput(name)
                rule.onNodeWithText("Логин").performScrollTo().performTextInput(login)
                rule.onNodeWithText("Пароль").performScrollTo().performTextInput("1234")
                rule.click("Добавить сотрудника", 1)
            }
            addMaster("Пётр", "petr")
            rule.onNodeWithText("Сотрудник добавлен: Пётр / Мастер").assertExists()
            addMaster("Вася", "vasya")
            rule.onNodeWithText("Лимит ролей для Томск: директор 1, мастера 3").assertExists()
            // Storage confirms that Вася was refused and Анна removed: exactly ivan, oleg and petr
            // remain as masters of Томск.
            assertEquals(listOf("ivan", "oleg", "petr"), loadEmployeeAccounts(context).filter { it.storeName == "Томск" && it.role == UserRole.EMPLOYEE }.map { it.login })
        }
    }

    @Test
    fun dayStatsListTodaysCutsAndPutAWarrantyOnOne() {
        // Two cuts are seeded, one a minute ago and one two days ago, so only the first counts
        // toward the day's total of 1.
        val now = System.currentTimeMillis()
        saveCutHistory(context, listOf(
            CutHistoryItem("Томск", "Иван", "iPhone 15 Pro Max", "Экран", createdAt = now - 60_000, cutType = "Обычный рез"),
            CutHistoryItem("Томск", "Иван", "iPhone 15 Pro Max", "Корпус", createdAt = now - 2 * 24 * 3600_000L, cutType = "Обычный рез")
        ))
        launch().use {
            rule.signIn("ivan", "1234")
            rule.click("Статистика за день")
            rule.onNodeWithText("Всего: 1 | Обычных: 1 | Гарантийных: 0").assertExists()
            // Selects the first toggleable cut, which is today's only cut.
            rule.onAllNodes(isToggleable())[0].performClick()
            rule.onNodeWithText("Телефон для гарантии").performTextInput("+79001234567")
            rule.onNodeWithText("Поставить гарантию на выбранный рез").performClick()
            // The confirmation is followed by storage checks: one warranty bound to the phone and
            // to Томск, where the cut was made, and the cut flagged as assigned.
            rule.onNodeWithText("Гарантия уже поставлена: +79001234567").assertExists()
            val warranty = loadWarranties(context).single()
            assertEquals("+79001234567" to "Томск", warranty.phone to warranty.originalStoreName)
            assertTrue(loadCutHistory(context).first { it.patternName == "Экран" }.warrantyAssigned)
        }
    }

    @Test
    fun ratingPutsTheStoreWithMoreCutsFirst() {
        val now = System.currentTimeMillis()
        // Томск has two cuts and Иркутск one, so Томск must be drawn higher and show 2 шт.
        saveCutHistory(context, listOf(
            CutHistoryItem("Иркутск", model = "S24", patternName = "Экран", createdAt = now - 3000, cutType = "Обычный рез"),
            CutHistoryItem("Томск", model = "S24", patternName = "Экран", createdAt = now - 2000, cutType = "Обычный рез"),
            CutHistoryItem("Томск", model = "S24", patternName = "Экран", createdAt = now - 1000, cutType = "Обычный рез")
        ))
        launch().use {
            rule.signIn("ivan", "1234")
            rule.click("Рейтинг магазинов")
            // Order is checked by comparing the top edge of the first node found for each name.
            val tomsk = rule.onAllNodesWithText("Томск")[0].getBoundsInRoot().top
            val irkutsk = rule.onAllNodesWithText("Иркутск")[0].getBoundsInRoot().top
            assertTrue(tomsk < irkutsk)
            rule.onAllNodesWithText("2 шт.")[0].assertExists()
        }
    }
}
