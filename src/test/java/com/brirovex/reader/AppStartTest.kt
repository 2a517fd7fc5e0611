package com.brirovex.reader

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun opensOnTheEmptyBookshelf() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("酷书").assertExists()
        compose.onNodeWithText("本地书库 · 0 本").assertExists()
        compose.onNodeWithText("书架还是空的").assertExists()
        compose.onNodeWithText("导入第一本书").assertExists()
    }
}
