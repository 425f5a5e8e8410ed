/*
 * Drives the sign-in screen with no server rule: default accounts, a blocked account, an expired
 * trial and an offline reserve in use. Accounts, licences and the reserve are saved to local
 * storage before launch. Each new launch starts again from the sign-in screen.
 */
package com.solraria.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val dayMs = 24L * 60L * 60L * 1000L

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    @Test
    fun masterSignsInSeesStoreMenuAndLogsOut() {
        launch().use {
            rule.signIn("ivan", "1234")
            rule.onNodeWithText("Точка: Томск").assertExists()
            rule.onNodeWithText("Осталось резов: 100").assertExists()
            rule.onNodeWithText("Иван · Мастер").assertExists()
            // A fresh three-day trial is already inside the reminder window, so the reminder shows
            // at once.
            rule.onNodeWithText("Подписка заканчивается через 3 дн. Продлите её у владельца.").assertExists()
            rule.onNodeWithText("Выйти").performScrollTo().performClick()
            rule.onNodeWithText("Войти").assertExists()
        }
    }

    @Test
    fun emptyWrongAndBlockedSignInsAreRefused() {
        // Only oleg is blocked; the other default accounts are saved unchanged.
        saveEmployeeAccounts(context, defaultEmployeeAccounts.map { if (it.login == "oleg") it.copy(blocked = true) else it })
        launch().use {
            // Pressing Войти with both fields empty gives the prompt to enter a login and
            // password.
            rule.onNodeWithText("Войти").performClick()
            rule.onNodeWithText("Введите логин и пароль").assertExists()
            rule.signIn("ivan", "0000")
            rule.onNodeWithText("Неверный логин или пароль").assertExists()
        }
        launch().use {
            rule.signIn("oleg", "1234")
            rule.onNodeWithText("Учётная запись заблокирована").assertExists()
            rule.onNodeWithText("Выйти").assertDoesNotExist()
        }
    }

    @Test
    fun trialOverClosesTheStoreButNotTheOwner() {
        val now = System.currentTimeMillis()
        // The saved licence's second and third values are four days and one day in the past, so
        // the trial has run out.
        saveStoreLicenses(context, listOf(StoreLicenseItem("Томск", now - 4 * dayMs, now - dayMs, 0L, false)))
        launch().use {
            rule.signIn("ivan", "1234")
            rule.onNodeWithText("Пробный период закончился. Нужна активация владельцем.").assertExists()
            // The master gets no menu: Выйти is absent.
            rule.onNodeWithText("Выйти").assertDoesNotExist()
        }
        launch().use {
            rule.signIn("owner", "9999")
            // The owner still signs in and sees that the store is closed, with the licence reason.
            rule.onNodeWithText("Работа точки закрыта: Пробный период закончился. Нужна активация владельцем.").assertExists()
        }
    }

    @Test
    fun reserveInUseSwitchesAdminsAndStoreLoginToTheCityPassword() {
        // A reserve item for Томск with false as its last field, the same shape that
        // LicenceRulesTest uses to switch the admin password.
        saveOfflineReserve(context, listOf(OfflineReserveItem("Томск", 5, false)))
        launch().use {
            rule.signIn("tomsk_admin", "1234")
            // The admin's usual password 1234 is refused while this reserve applies.
            rule.onNodeWithText("Неверный логин или пароль").assertExists()
        }
        launch().use {
            // The store login tomsk signs in with T1 as a master.
            rule.signIn("tomsk", "T1")
            rule.onNodeWithText("Точка Томск · Мастер").assertExists()
        }
        launch().use {
            rule.signIn("tomsk_admin", "T1")
            // With T1, the admin signs in with the store admin role.
            rule.onNodeWithText("Админ Томск · Админ точки").assertExists()
        }
    }
}
