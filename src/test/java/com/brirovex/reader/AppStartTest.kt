package com.brirovex.reader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.brirovex.reader.data.prefs.ReaderTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Also the README's start command (`mvn -B test -Dtest=AppStartTest [-Dtheme=DARK]`): starts
 * MainActivity, prints the texts on screen and saves target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val compose = appComposeRule()

    @Test
    fun opensOnTheBookshelfInTheStoredTheme() {
        val theme = ReaderTheme.valueOf(System.getProperty("theme") ?: "DARK")
        val app = ApplicationProvider.getApplicationContext<BrirovexApp>()
        runBlocking { app.container.settingsRepository.setTheme(theme) }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitForIdle()
        val texts = compose.onAllNodesWithText("", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
        println("On screen: $texts")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        listOf("酷书", "本地书库 · 0 本", "书架还是空的", "导入第一本书").forEach { assertTrue(it, it in texts) }
        val corner = bitmap.getPixel(4, view.height / 2)
        val light = (Color.red(corner) + Color.green(corner) + Color.blue(corner)) / 3 > 128
        assertEquals("background of the $theme theme", theme != ReaderTheme.DARK, light)

        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("默认翻页模式").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("书架还是空的").assertExists()
    }
}
