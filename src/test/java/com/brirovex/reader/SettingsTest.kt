/*
 * Drives the whole app through its settings screen and checks that each control changes both the
 * stored settings and what the screen shows, then opens a book to confirm the reader applies them.
 * The compose rule is created first because the app driver is built on it; the temporary folder
 * holds the sample book. Settings are read straight from the repository's current value, so every
 * check waits with app.until rather than asserting at once.
 */
package com.brirovex.reader

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import com.brirovex.reader.data.prefs.PageMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0) val compose = appComposeRule()
    @get:Rule(order = 1) val app = AppDriver(compose)
    @get:Rule(order = 2) val tmp = TemporaryFolder()

    /**
     * Reads the repository's current settings snapshot; callers poll it because clicks are applied
     * asynchronously.
     */
    private fun settings() = app.container.settingsRepository.settings.value
    /**
     * Sliders are found as nodes carrying progress-range info, so their index follows screen
     * order: the line-height slider is first and the dim slider, once shown, second.
     */
    private fun sliders() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))

    @Test
    fun everyControlChangesWhatItShowsAndTheReaderFollows() {
        // Opens the settings screen and checks the version line appears before any control is
        // touched.
        compose.onNodeWithContentDescription("设置").performClick()
        assertTrue(app.has("版本 1.0.0 · 个人本地阅读器"))
        compose.onNodeWithText("滚动").performClick()
        app.until { settings().pageMode == PageMode.SCROLL }

        // Each step counts from the size on screen, so the test waits for it to show.
        val step = { button: String, size: Int ->
            compose.onNodeWithText(button).performClick()
            app.until { settings().fontSize == size && app.has("$size") }
        }
        ((20..30) + 30).forEach { step("+", it) }
        ((29 downTo 12) + 12).forEach { step("-", it) }
        (13..20).forEach { step("+", it) }

        // SetProgress with 2.24 is expected to store 2.2, so the slider snaps to one decimal place
        // rather than keeping the raw value.
        sliders()[0].performSemanticsAction(SemanticsActions.SetProgress) { it(2.24f) }
        app.until { settings().lineHeightMultiplier == 2.2f }
        assertTrue(app.has("2.2"))

        // The dim control is absent while brightness follows the system; the third toggle turning
        // that off is what makes the second slider appear.
        assertFalse(app.has("调暗"))
        compose.onAllNodes(isToggleable()).apply {
            get(0).performClick() // 使用衬线字体
            get(1).performClick() // 阅读时屏幕常亮
            get(2).performClick() // 跟随系统亮度
        }
        // The expected values are the opposites of the defaults, so each click is shown to flip
        // its own setting.
        app.until { settings().useSerif && !settings().keepScreenOn && !settings().followSystemBrightness }
        sliders()[1].performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        app.until { settings().screenDim == 0.3f }

        // Leaves settings for the empty shelf, imports a sample text and opens it to check the
        // reader uses the new values.
        app.pressBack()
        app.waitFor("书架还是空的")
        app.import(SampleBooks.txt(tmp.root, "小说.txt"))
        compose.onNodeWithText("小说").performClick()
        app.waitFor("下一章")
        // A scrollable node exists only because scroll page mode was chosen earlier.
        compose.onNode(hasScrollAction()).assertExists() // 滚动
        val layout = ArrayList<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the rendered paragraph's layout, whose input
        // style carries the applied font size and line height.
        compose.onAllNodesWithText("作者的话", substring = true)[0]
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        assertEquals(20.sp, layout.single().layoutInput.style.fontSize)
        // Line height is font size times the multiplier: 20 sp times 2.2 gives 44 sp.
        assertEquals(44.sp, layout.single().layoutInput.style.lineHeight)
    }
}
