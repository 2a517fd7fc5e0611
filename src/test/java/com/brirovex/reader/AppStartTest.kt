/*
 * Starts the app on an empty shelf in a theme chosen by a system property and prints the texts on
 * screen. It saves a screenshot and checks the empty-shelf texts and the background brightness. It
 * then opens settings, returns, and drives the compose clock by hand to check that the moving
 * border light sits on the panel's left edge.
 */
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
import kotlin.math.abs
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
    /**
     * Uses the shared rule with an unconfined dispatcher, so updates from IO-thread flows reach
     * the composition.
     */
    @get:Rule val compose = appComposeRule()

    @Test
    fun opensOnTheBookshelfInTheStoredTheme() {
        // The default is DARK; valueOf throws for a name that isn't a ReaderTheme entry, which
        // fails the test.
        val theme = ReaderTheme.valueOf(System.getProperty("theme") ?: "DARK")
        val app = ApplicationProvider.getApplicationContext<BrirovexApp>()
        // The theme is stored before the activity is built, so the checks below see the stored
        // theme.
        runBlocking { app.container.settingsRepository.setTheme(theme) }

        // Built directly, not through AppDriver, so settings are not reset first and the activity
        // is not closed afterwards.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitForIdle()
        // An empty substring matches every text node; useUnmergedTree also keeps texts inside
        // merged nodes.
        val texts = compose.onAllNodesWithText("", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
        println("On screen: $texts")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // Each text is asserted on its own, with the text as the message, so a failure names what
        // is missing.
        listOf("酷书", "本地书库 · 0 本", "书架还是空的", "导入第一本书").forEach { assertTrue(it, it in texts) }
        // Samples a background pixel 4 px from the left edge at half the window height.
        val corner = bitmap.getPixel(4, view.height / 2)
        // Channel average above 128 counts as light: (240, 240, 240) averages 240 and is light,
        // (20, 20, 30) averages 23 and is dark.
        val light = (Color.red(corner) + Color.green(corner) + Color.blue(corner)) / 3 > 128
        // Only DARK must give a dark background; every other theme must read as light.
        assertEquals("background of the $theme theme", theme != ReaderTheme.DARK, light)

        // Finding a reading-section label shows that the settings screen replaced the shelf.
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("默认翻页模式").assertExists()
        // Back on the shelf, a quarter turn on (the test clock runs the border light only while
        // it is driven by hand), the light still runs along the empty shelf panel's edge: its
        // accent now lights the left side, level with the panel's middle.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitForIdle()
        // With autoAdvance off, the animation moves only when the clock is advanced here.
        compose.mainClock.advanceTimeBy(1_750)
        compose.waitForIdle()
        compose.onNodeWithText("书架还是空的").assertExists()
        view.draw(Canvas(bitmap))
        // 28 dp in pixels is the x taken as the panel's left edge; at density 2 it is 56 px.
        val left = (28 * activity.resources.displayMetrics.density).toInt()
        val top = compose.onNodeWithText("书架还是空的").fetchSemanticsNode().boundsInWindow.top.toInt()
        val bottom = compose.onNodeWithText("导入第一本书").fetchSemanticsNode().boundsInWindow.bottom.toInt()
        // Scans 121 rows centred between the empty-state title's top and the import text's bottom,
        // and keeps the largest colour step.
        val edgeLight = ((top + bottom) / 2).let { it - 60..it + 60 }.maxOf { y ->
            val (edge, inside) = bitmap.getPixel(left, y) to bitmap.getPixel(left + 12, y)
            // Sums the channel differences between the edge pixel and one 12 px inside: edge (200,
            // 180, 90) against inside (40, 40, 40) gives 160 + 140 + 50 = 350.
            listOf(Color::red, Color::green, Color::blue).sumOf { abs(it(edge) - it(inside)) }
        }
        // At least one row in the band must show a step above 60.
        assertTrue("border light on the left edge: $edgeLight", edgeLight > 60)
    }
}
