package com.solraria.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput

// Test helper: steps the UI tests share.

fun ComposeTestRule.waitFor(text: String) {
    waitUntil(10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
}

/** Presses the index-th node with this text, scrolled into view first. */
fun ComposeTestRule.click(text: String, index: Int = 0) {
    onAllNodesWithText(text)[index].performScrollTo().performClick()
}

fun ComposeTestRule.signIn(login: String, password: String) {
    onNodeWithText("Логин").performTextInput(login)
    onNodeWithText("Пароль").performTextInput(password)
    onNodeWithText("Войти").performClick()
}
