package com.brirovex.reader

import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.ViewModelProvider
import com.brirovex.reader.ui.reader.ReaderViewModel
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @get:Rule(order = 0) val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val app = AppDriver(compose)
    @get:Rule(order = 2) val tmp = TemporaryFolder()

    private val novel = buildString {
        for ((n, name) in listOf("一" to "风起", "二" to "云涌", "三" to "雨落")) {
            append("第${n}章 $name\n")
            repeat(120) { append("　　第${n}章第${it + 1}段，风从山谷里吹来，灯火一盏一盏地亮了，行人都回到了家中。\n") }
        }
    }

    private fun open(title: String = "长篇") {
        app.import(SampleBooks.txt(tmp.root, "$title.txt", novel))
        compose.onNodeWithText(title).performClick()
        app.waitFor("1 / ")
    }

    private fun tap(x: Float) = compose.onRoot().performTouchInput { click(Offset(width * x, height * 0.5f)) }

    /** The "i / n" counter of the page in view. */
    private fun page(): String {
        val width = compose.onRoot().fetchSemanticsNode().size.width
        return compose.onAllNodesWithText(" / ", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
            .filter { it.boundsInRoot.width > 0 && it.boundsInRoot.left >= 0 && it.boundsInRoot.left < width }
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
            .single { Regex("""\d+ / \d+""").matches(it) }
    }

    private fun viewModel(): ReaderViewModel {
        val id = runBlocking { app.container.bookRepository.books.first() }.first().book.id
        return ViewModelProvider(app.activity as androidx.activity.ComponentActivity,
            ReaderViewModel.factory(app.container, id))[id, ReaderViewModel::class.java]
    }

    private fun menu(tab: String? = null) {
        tap(0.5f)
        tab?.let { compose.onNodeWithText(it).performClick() }
    }

    @Test
    fun pagedModesTurnPagesAndChapters() {
        open()
        for (mode in listOf("覆盖", "平移", "仿真")) {
            menu("设置")
            compose.onNodeWithText(mode).performClick()
            app.pressBack()
            viewModel().openChapter(0)
            app.waitFor("第一章 风起")
            val pages = page().substringAfter(" / ").toInt()
            assertEquals("1 / $pages", page())
            tap(0.95f)
            assertEquals("$mode: right edge", "2 / $pages", page())
            tap(0.05f)
            assertEquals("$mode: left edge", "1 / $pages", page())
            repeat(pages - 1) { tap(0.95f) }
            assertEquals("$pages / $pages", page())
            tap(0.95f)
            app.waitFor("第二章 云涌")
            assertEquals("1 / ", page().take(4))
        }
    }

    @Test
    fun scrollModeScrollsAndMovesOn() {
        open()
        menu("设置")
        compose.onNodeWithText("滚动").performClick()
        app.pressBack()
        compose.onNode(hasScrollAction()).performTouchInput { swipeUp() }
        app.until { viewModel().state.value.percent > 0.01f }
        compose.onNodeWithText("下一章").performScrollTo().performClick()
        app.waitFor("第二章 云涌")
        assertEquals(1, viewModel().state.value.chapterIndex)
        compose.onNodeWithText("上一章").performScrollTo().performClick()
        app.until { viewModel().state.value.chapterIndex == 0 }
    }
}
