package com.solraria.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun signIn(login: String, password: String) {
        rule.onNodeWithText("Логин").performTextInput(login)
        rule.onNodeWithText("Пароль").performTextInput(password)
        rule.onNodeWithText("Войти").performClick()
    }

    @Test
    fun masterSignsInAndSeesStoreMenu() {
        signIn("ivan", "1234")
        rule.onNodeWithText("Точка: Томск").assertExists()
        rule.onNodeWithText("Осталось резов: 100").assertExists()
        rule.onNodeWithText("Выйти").performClick()
        rule.onNodeWithText("Войти").assertExists()
    }
}
